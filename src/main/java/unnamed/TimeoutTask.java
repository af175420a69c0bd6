/*
 * Timer task that, when it fires, logs the timeout and sends TIMER_OUT to the recorder's listener,
 * but only while the recorder is open; otherwise it only logs.
 */
package unnamed;

import static com.audio.reader.Recorder.getListener;
import static com.audio.reader.Recorder.isOpened;

import com.audio.reader.Recorder;
import com.audio.reader.Recorder.Event;
import java.util.TimerTask;

public class TimeoutTask extends TimerTask{
    final Recorder recorder;

	public TimeoutTask(Recorder recorder) {

        this.recorder = recorder;
	}

	@Override
	public void run() {
	    recorder.log("++++++++++TIMER_OUT++++++++");
        if (isOpened(recorder)) {
            recorder.log("Device is Opened" + ":" + isOpened(recorder));
            getListener(recorder).onRecorderEvent(Event.TIMER_OUT);
        }
	}
}
