/*
 * Turns receiver state changes into recorder events and does nothing unless the recorder is ready.
 * BEGIN_RECEIVE, BUF_OVERFLOW and RECODER_START_ERROR are forwarded as matching events. RECEIVE_OK
 * ends a capture: it takes the receiver's samples, decodes them with PulseDecoder.decodeFrame,
 * stores the length and bytes on the recorder, and reports DECODE_OK, RECEIVE_ERROR or
 * DECODE_ERROR.
 */
package unnamed;

import static com.audio.reader.Recorder.getDecodeLength;
import static com.audio.reader.Recorder.getListener;
import static com.audio.reader.Recorder.getOutputBuffer;
import static com.audio.reader.Recorder.getReceiver;
import static com.audio.reader.Recorder.isReady;
import static com.audio.reader.Recorder.setDecodeLength;

import com.audio.reader.Receiver;
import com.audio.reader.Receiver.State;
import com.audio.reader.Recorder;
import com.audio.reader.Recorder.Event;

public class RecordEventListener implements Receiver.Listener
{
    final Recorder recorder;

	public RecordEventListener(Recorder recorder) {

        this.recorder = recorder;
	}
	
	@Override
	public void onRecordEvent(State _event) {
		
		// PlugOutListener clears the ready flag on unplug, so events after that are dropped here.
		if (!isReady(recorder)) {
			return;
		}
		
		if (State.BEGIN_RECEIVE == _event) {

			getListener(recorder).onRecorderEvent(Event.BEGIN_RECEIVE);
			
		} else if (State.BUF_OVERFLOW == _event) {
			
			getListener(recorder).onRecorderEvent(Event.BUF_OVERFLOW);

		} else if (State.RECODER_START_ERROR == _event) {

			getListener(recorder).onRecorderEvent(Event.RECORDER_ERROR);
			
		} else if (State.RECEIVE_OK == _event) {
			
			getListener(recorder).onRecorderEvent(Event.END_RECEIVE);

            // A null result from takeSamples is reported as DECODE_ERROR.
            short[] receivedSample = getReceiver(recorder).takeSamples();

			if (null != getListener(recorder)) {
				if (null == receivedSample) {
					getListener(recorder).onRecorderEvent(Event.DECODE_ERROR);
				} else {
                    // The 2048-byte size caps how many bytes decodeBits can store for one frame.
                    byte[] tempBuf = new byte[2048];
                    setDecodeLength(recorder, PulseDecoder.decodeFrame(receivedSample, getReceiver(recorder).sampleCount, tempBuf));
                    if (getDecodeLength(recorder) > 0) {
                        recorder.log("Decode Ok");
                        // A 0x02 frame with a matching length keeps only its payload: a 9-byte
                        // frame with length byte 5 stores 5 bytes copied from index 2, dropping
                        // 0x02, the length, 0x03 and the CRC. Other frames, such as the 131-byte
                        // 0x60 frames, are copied whole.
                        if (2 == tempBuf[0] && 3 == tempBuf[getDecodeLength(recorder)-2] && getDecodeLength(recorder) == (tempBuf[1] & 0xFF) + 4)
                        {
                            setDecodeLength(recorder, getDecodeLength(recorder) - 4);
                            System.arraycopy(tempBuf, 2, getOutputBuffer(recorder), 0, getDecodeLength(recorder));
                            recorder.log("mDeocdeDataLength:"+ getDecodeLength(recorder));
                        } else {
                            System.arraycopy(tempBuf,0, getOutputBuffer(recorder),0, getDecodeLength(recorder));
                        }

                        getListener(recorder).onRecorderEvent(Event.DECODE_OK);

                    } else {
                        recorder.log("Decode Error");
                        getListener(recorder).onRecorderEvent(Event.RECEIVE_ERROR);
                    }
                }
			}
		}
	}
}
