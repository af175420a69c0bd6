/*
 * Reacts to the device being unplugged: if the recorder has a listener, it marks the recorder not
 * ready before sending DEVICE_PLUGOUT, so RecordEventListener drops later receiver events.
 */
package unnamed;

import static com.audio.reader.Recorder.getListener;
import static com.audio.reader.Recorder.setReady;

import com.audio.reader.PlugMonitor;
import com.audio.reader.Recorder;
import com.audio.reader.Recorder.Event;

public class PlugOutListener implements PlugMonitor.Listener {

    final Recorder recorder;

    public PlugOutListener(Recorder recorder) {
        this.recorder = recorder;
    }

    @Override
	public void onDevicePlugOut() {
		if (null != getListener(recorder)){
            setReady(recorder, false);
			getListener(recorder).onRecorderEvent(Event.DEVICE_PLUGOUT);
		}
	}
}
