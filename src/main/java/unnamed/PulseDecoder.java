/*
 * Decodes a byte frame from 16-bit audio samples that carry a pulse-width code, where short pulses
 * are half-bits and long pulses are full bits. decodeFrame runs decodeBits once per
 * edge-measurement type, each time from sample 0, and keeps the first result that isValidFrame
 * accepts by layout and by a CRC-8 check. decodeBits first waits for a sync pattern of more than
 * ten half-bits followed by a full bit, then turns pulse widths into bits, most significant first.
 * The public find and has methods locate sync and end pulses with the same edge helpers, and the
 * only shared state is the static debug flag and log tag.
 */
package unnamed;

import android.util.Log;

public final class PulseDecoder {

    /**
     * Edge-measurement types that decodeFrame tries in order; decodeBits handles 0 to 3 and
     * returns 0 at once for any other value.
     */
    static private final int[] decodeTypes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    static private boolean debugEnabled = false;
    static private String  logTag = new String();

    /**
     * CRC-8 over the first numBytes bytes, most significant bit first, with polynomial 0x07,
     * initial value 0 and no final XOR. Because nothing is XORed at the end, running it over data
     * followed by its own CRC byte gives 0, which is the test isValidFrame applies.
     */
    static private byte computeCrc8(byte[] data, int numBytes) {
        byte crc = 0;
        for (int i = 0; i < numBytes; i++) {
            crc ^= data[i];
            for (int j = 0; j < 8; j++) {
                // crc is sign-extended when promoted to int, so masking with 0x80 still tests the
                // top bit of the byte.
                if ((crc & 0x80) > 0)
                    crc = (byte) ((crc << 1) ^ (byte)0x07);
                else
                    crc <<= 1;
            }
        }
        return crc;
    }

    /**
     * Walks the samples pulse by pulse from sampleOffset, measuring each pulse as the distance to
     * the next crossing of two thirds of the local mean amplitude, with the sign of the crossing
     * alternating. Returns the start of the first full-bit pulse (16 to 26 samples) that follows
     * more than ten consecutive half-bit pulses (8 to 15 samples), or 0 if there is none, so 0
     * also means not found.
     */
    static public int findSyncStart(short[] audioSamples, int sampleOffset, int sampleCount) {
        int threshold;
        boolean positivePhase = true;
        int pulseWidth;
        int validPulseCount = 0;
        int result = 0;

        // The threshold is averaged and the crossing searched over this many samples; a pulse with
        // no crossing measures 176 and resets the count as a long pulse.
        int pulseDetectWindowSize = 176;
        int currentSample = sampleOffset;
        while (currentSample < sampleCount - pulseDetectWindowSize) {
            // computeMeanAmplitude floors at 500, so the threshold is never below 333; for
            // example, a mean of 900 gives 600.
            threshold = 2 * computeMeanAmplitude(audioSamples, currentSample, currentSample + pulseDetectWindowSize) / 3;
            pulseWidth = measureThresholdCross(audioSamples, currentSample, currentSample + pulseDetectWindowSize, threshold, positivePhase);
            // Because the sign alternates, a zero width on one step is followed by a search for
            // the opposite crossing from the same sample, so the scan still advances.
            positivePhase = !positivePhase;
            if (pulseWidth < 8) {  // ignore short pulses
                validPulseCount = 0;
            } else if (pulseWidth < 16) {  // assume half-bit
                validPulseCount++;
            } else if (pulseWidth > 26) {  // ignore long pulses
                validPulseCount = 0;
            } else {  // a full-bit after more than 10 half-bits marks the sync
                if (validPulseCount > 10) {
                    result = currentSample;
                    break;
                } else {
                    validPulseCount = 0;
                }
            }
            currentSample += pulseWidth;
        }
        return result;
    }

    /**
     * Finds the steepest rise over heightThreshold-1 samples whose end sample exceeds 500 and is
     * followed by four positive samples, and returns that end index; with heightThreshold 3 each
     * rise is a[i] - a[i-2]. Returns stopIndex when no rise qualifies. The loop stops five short
     * of stopIndex, so index+4 stays inside the range.
     */
    static private int findPeakIndex(short[] audioSamples, int startIndex, int stopIndex, int heightThreshold) {
        int maxDelta = 0;
        int endIndex = stopIndex;
        for (int index = startIndex + heightThreshold - 1; index < stopIndex - 4; index++) {
            // Only a strictly larger rise replaces the best, so among equal rises the earliest
            // wins.
            if ((audioSamples[index] - audioSamples[index - (heightThreshold - 1)] > maxDelta) &&
                    (audioSamples[index] > 500) &&
                    (audioSamples[index + 1] > 0) &&
                    (audioSamples[index + 2] > 0) &&
                    (audioSamples[index + 3] > 0) &&
                    (audioSamples[index + 4] > 0)) {
                maxDelta = audioSamples[index] - audioSamples[index - (heightThreshold - 1)];
                endIndex = index;
            }
        }
        return endIndex;
    }

    /**
     * Returns the number of samples from startIndex to the first sample beyond the threshold:
     * below -threshold when positiveSlope is true, above +threshold otherwise. If no sample
     * crosses, it returns the full window length. For example, threshold 400 with positiveSlope
     * true and the first sample under -400 at startIndex+12 gives 12.
     */
    static private int measureThresholdCross(short[] audioSamples, int startIndex, int stopIndex, int threshold, boolean positiveSlope) {
        int endIndex = stopIndex;
        if (positiveSlope) {
            threshold = -threshold;
            for (int index = startIndex; index < stopIndex; index++) {
                if (audioSamples[index] < threshold) {
                    endIndex = index;
                    break;
                }
            }
        } else {
            for (int index = startIndex; index < stopIndex; index++) {
                if (audioSamples[index] > threshold) {
                    endIndex = index;
                    break;
                }
            }
        }
        return endIndex - startIndex;
    }

    /**
     * Measures one pulse from startIndex. For positivePhase it skips to the start of the next run
     * of five negative samples, then to the next run of five positive ones; otherwise it does the
     * reverse. The pulse ends at the steepest qualifying edge in that span (findTrailingPeak for a
     * fall, findPeakIndex for a rise), or at the span's end if no edge qualifies.
     */
    static private int measurePulseWidth(short[] audioSamples, int startIndex, int endIndex, boolean positivePhase, int heightTheshold) {
        int pulseWidth;
        if (positivePhase) {
            int negativeRunStartIndex = findNegativeRunStart(audioSamples, startIndex, endIndex);
            int positiveRunStartIndex = findPositiveRunStart(audioSamples, negativeRunStartIndex, endIndex);

            // A span over 176 samples is taken whole without edge refinement. With decodeBits'
            // window of startIndex+176 the run search returns at most 176, so this applies only to
            // wider ranges such as the one findEndPulse passes.
            if (positiveRunStartIndex - startIndex > 176)
                pulseWidth = positiveRunStartIndex - startIndex;
            else
                pulseWidth = findTrailingPeak(audioSamples, startIndex, positiveRunStartIndex, heightTheshold) - startIndex;
        } else {
            int positiveRunStartIndex = findPositiveRunStart(audioSamples, startIndex, endIndex);
            int negativeRunStartIndex = findNegativeRunStart(audioSamples, positiveRunStartIndex, endIndex);

            if (negativeRunStartIndex - startIndex > 176)
                pulseWidth = negativeRunStartIndex - startIndex;
            else
                pulseWidth = findPeakIndex(audioSamples, startIndex, negativeRunStartIndex, heightTheshold) - startIndex;
        }
        return pulseWidth;
    }

    /**
     * Turns pulse widths into bytes in outputBuffer and returns how many whole bytes were stored.
     * Before sync it averages half-bit widths, and the sync full bit fixes pulseWidthAverage (a
     * half-bit) and validPulseLimit (twice that, a full bit). After sync, two half-bit pulses
     * repeat the current bit, one full-bit pulse flips it, and each decision shifts one bit in. A
     * pulse of 1.5 times validPulseLimit or more ends the frame: decodeBits returns if the bytes
     * form a valid frame, and otherwise resets the byte count and hunts for sync again.
     */
    static public int decodeBits(short[] audioSamples, int sampleOffset, int sampleCount, byte[] outputBuffer, int edgeType) {
        boolean currentBit = false;
        boolean positivePhase = true;
        boolean synced = false;
        int halfPulseCount = 0;
        int validPulseCount = 0;
        int totalPulseWidth = 0;
        int outputByteOffset = 0;
        int receivedByteCount = 0;
        int currentWindowIndex = 0;
        double pulseWidthAverage = 0;
        double validPulseLimit = 0;

        byte currentReceivedByte = 0;
        // Scratch copy for edgeType 2, because removeDcOffset changes samples in place and the
        // caller's audio must not be altered.
        short[] currentPulseBuffer = new short[44];

        int currentSample = sampleOffset;
        // Stopping 176 short of sampleCount keeps the 44-sample copy and the 176-sample windows
        // inside the array, provided sampleCount is at most audioSamples.length.
        while (currentSample < sampleCount - 176) {
            int pulseWidth;

            // The phase flips before measuring, so the first pulse is measured with positivePhase
            // false.
            if (positivePhase)
                positivePhase = false;
            else
                positivePhase = true;

            if (edgeType == 0)
                pulseWidth = measurePulseWidth(audioSamples, currentSample, currentSample + 176, positivePhase, 3);
            else if (2 == edgeType) {
                System.arraycopy(audioSamples, currentSample, currentPulseBuffer, 0, currentPulseBuffer.length);
                removeDcOffset(currentPulseBuffer, 0, currentPulseBuffer.length);
                int threshold = computeMeanAmplitude(currentPulseBuffer, 0, currentPulseBuffer.length);
                // The mean is floored at 500, so only a louder window is scaled: a mean of 600
                // gives a threshold of 400, while a quieter window keeps 500.
                if (threshold > 500)
                    threshold = 2 * threshold / 3;
                pulseWidth = measureThresholdCross(currentPulseBuffer, 0, currentPulseBuffer.length, threshold, positivePhase);
            } else if (1 == edgeType) {
                // edgeType 1 uses two thirds of the peak of the next 44 samples rather than the
                // mean. It searches for the crossing up to the end of the whole array, so a pulse
                // can measure longer than 176.
                int threshold = 2 * computeAmplitude(audioSamples, currentSample, currentSample + 44) / 3;
                pulseWidth = measureThresholdCross(audioSamples, currentSample, audioSamples.length, threshold, positivePhase);
            } else if (3 == edgeType) {
                pulseWidth = measureInvertedPulseWidth(audioSamples, currentSample, currentSample + 176, positivePhase, 3);
            } else {
                // Any other edgeType stops before the first pulse, so the method returns 0.
                break;
            }

            if (!synced) {
                // Before sync, widths under 6, or of 27 and more, clear the running average;
                // widths of 6 to 15 add to it. Widths of 16 to 26 sync only after more than ten
                // half-bits, and otherwise leave the count as it is.
                if (pulseWidth < 6) {
                    validPulseCount = 0;
                    totalPulseWidth = 0;
                } else if (pulseWidth < 16) {
                    totalPulseWidth += pulseWidth;
                    validPulseCount++;
                } else {
                    if (pulseWidth < 27) {
                        if (validPulseCount > 10) { // sync pulse
                            currentBit = true;
                            // For example, twelve half-bits totalling 132 samples give an average
                            // of 11.0 and a full-bit limit of 22.0.
                            pulseWidthAverage = (double) totalPulseWidth / validPulseCount;
                            validPulseLimit = pulseWidthAverage * 2.0;
                            synced = true;
                            // halfPulseCount 1 makes the first half-bit pulse after sync complete
                            // a bit on its own, using currentBit true.
                            halfPulseCount = 1;
                        }
                    } else {
                        validPulseCount = 0;
                        totalPulseWidth = 0;
                    }
                }
            } else {
                // With an average of 11.0, widths of 6 to 16 count as half-bits, since they are
                // under 16.5.
                if (pulseWidth < pulseWidthAverage * 1.5 && pulseWidth > 5) {
                    halfPulseCount++;
                    // The first half of a pair only advances; no bit is emitted until the second.
                    if (halfPulseCount < 2) {
                        currentSample += pulseWidth;
                        continue;
                    }
                    halfPulseCount = 0;
                    currentWindowIndex = 0;
                } else {
                    // Widths from 1.5 times the average up to 1.5 times the limit (16.5 to 33 in
                    // the example) are full bits, and each one flips the bit.
                    if (pulseWidth < validPulseLimit * 1.5) {
                        // halfPulseCount 2 lets the next half-bit pulse complete a bit without
                        // waiting for a partner.
                        halfPulseCount = 2;
                        currentBit = !currentBit;
                        // A full bit shorter than the limit advances by the limit instead of by
                        // its measured width, truncated to int; for example, a limit of 22.4 and a
                        // measured 20 move 22 samples. The expression equals validPulseLimit for
                        // any currentWindowIndex.
                        if (pulseWidth < validPulseLimit) {
                            currentWindowIndex++;
                            pulseWidth = (int) (currentWindowIndex * validPulseLimit - (currentWindowIndex - 1) * validPulseLimit);
                        } else {
                            currentWindowIndex = 0;
                        }
                    } else {
                        // A pulse of 1.5 times the limit or more ends the data, and the frame is
                        // accepted only if isValidFrame passes.
                        if (receivedByteCount > 0 && isValidFrame(outputBuffer, receivedByteCount)) {
                            return receivedByteCount;
                        } else {
                            // Otherwise decoding returns to hunting for sync; outputBuffer keeps
                            // its bytes, but they will be overwritten from index 0.
                            validPulseCount = 0;
                            synced = false;
                            receivedByteCount = 0;
                            outputByteOffset = 0;
                            currentWindowIndex = 0;
                            totalPulseWidth = 0;
                            currentSample += pulseWidth;
                            continue;
                        }
                    }
                }

                // append current bit to receive queue
                currentReceivedByte <<= 1;
                currentReceivedByte |= currentBit ? 1 : 0;
                // After eight bits the byte is stored; a full outputBuffer ends decoding and keeps
                // the bytes already stored.
                if (++outputByteOffset > 7) {
                    outputByteOffset = 0;
                    if (receivedByteCount >= outputBuffer.length)
                        break;
                    outputBuffer[receivedByteCount++] = currentReceivedByte;
                    currentReceivedByte = 0;
                }
            }
            currentSample += pulseWidth;
        }
        // Running out of samples returns the byte count without validation; decodeFrame performs
        // that check.
        return receivedByteCount;
    }

    /**
     * Accepts two frame layouts. A frame starting with 0x60 must be exactly 131 bytes. A frame
     * starting with 0x02 is laid out as 0x02, length, that many data bytes, 0x03, then CRC, so a
     * length of 5 means 9 bytes with 0x03 at index 7. Both layouts must give a CRC-8 of 0 over all
     * their bytes, the trailing CRC included.
     */
    static private boolean isValidFrame(byte[] outputBuffer, int receivedByteCount) {
        boolean result = false;
        if (0x60 == (outputBuffer[0] & 0xFF) ) {
            if ((131 == receivedByteCount) &&
                    (0 == computeCrc8(outputBuffer, receivedByteCount)))
                result = true;
        } else if (0x02 == outputBuffer[0]) {
            // The && chain stops at a length mismatch, so index receivedByteCount - 2 is read only
            // when the length fits, which needs at least 4 bytes.
            if (((outputBuffer[1] & 0xFF) == receivedByteCount - 4) &&  /* Data Length compare */
                    (0x03 == outputBuffer[receivedByteCount - 2]) &&
                    (0 == computeCrc8(outputBuffer, receivedByteCount))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Tries each entry of decodeTypes over samples 0 to sampleCount and clears outputBuffer before
     * each try, so no byte from a failed attempt remains. Returns the byte count of the first
     * attempt that yields a valid frame, or 0 if none does.
     */
    static public int decodeFrame(short[] audioSamples, int sampleCount, byte[] outputBuffer) {
        int decodedByteCount = 0;
        for (int decodeType :  decodeTypes) {
            for (int i = 0; i < outputBuffer.length; i++)
                outputBuffer[i] = 0;
            int bytesDecoded = decodeBits(audioSamples, 0, sampleCount, outputBuffer, decodeType);
            if (bytesDecoded > 0 && isValidFrame(outputBuffer, bytesDecoded)) {
                decodedByteCount = bytesDecoded;
                logDebug("decodeType : " + decodeType);
                break;
            }
        }
        return decodedByteCount;
    }

    static public void logDebug(String LogContent) {
        if (debugEnabled) {
            Log.d(logTag, LogContent);
        }
    }

    /**
     * Enabling with an empty TagName falls back to a built-in tag; disabling stores TagName as
     * given.
     */
    static public void setDebug(String TagName, boolean isDebug) {

        if (isDebug){
            debugEnabled = isDebug;
            if (TagName.length() < 1) {
                logTag = "gd-seed";
            } else {
                logTag = TagName;
            }
        } else {
            debugEnabled = isDebug;
            logTag = TagName;
        }
    }

    /**
     * Runs the same sync search as findSyncStart, but copies each 176-sample window and removes
     * its DC offset before taking the threshold, so audio shifted away from zero can still cross
     * both thresholds. Returns the start of the sync full bit, or 0 if none.
     */
    static public int findFrameStart(short[] audioSamples, int startIndex, int stopIndex)
    {
        int threshold;
        boolean highPhase = true;
        int validPulseCount = 0;
        int delayIndex;
        int result = 0;

        // Scratch copy, because removeDcOffset edits in place.
        short[] analyzeBuffer = new short[176];

        int currentSampleIndex = startIndex;
        while (currentSampleIndex < stopIndex - 176) {
            System.arraycopy( audioSamples, currentSampleIndex, analyzeBuffer, 0, analyzeBuffer.length);
            removeDcOffset(analyzeBuffer, 0, analyzeBuffer.length);
            threshold = (2 * computeMeanAmplitude(analyzeBuffer, 0, analyzeBuffer.length) / 3);
            delayIndex = measureThresholdCross(analyzeBuffer, 0, analyzeBuffer.length, threshold, highPhase);

            if (highPhase) {
                highPhase = false;
            } else {
                highPhase = true;
            }

            if (delayIndex < 8) {  // ignore short pulses
                validPulseCount = 0;
            } else if (delayIndex < 16) {  // assume half-bit
                validPulseCount++;
            } else if (delayIndex > 26) {  // ignore long pulses
                validPulseCount = 0;
            } else {  // a full-bit after more than 10 half-bits marks the sync
                if (validPulseCount > 10) {
                    result = currentSampleIndex;
                    break;
                } else {
                    validPulseCount = 0;
                }
            }
            currentSampleIndex += delayIndex;
        }
        return result;
    }

    /**
     * Finds the steepest rise over heightThreshold-1 samples that starts above -500 and ends still
     * below 0, and returns its end index, or stopIndex if there is none. There is no look-ahead
     * test, but the loop still stops five short of stopIndex.
     */
    static private int findNegativePeak(short[] audioSamples, int startIndex, int stopIndex, int heightThreshold) {
        int maxDelta = 0;
        int endIndex = stopIndex;
        for (int index = startIndex + heightThreshold - 1; index < stopIndex - 4; index++) {
            if ((audioSamples[index] - audioSamples[index - (heightThreshold - 1)] > maxDelta) &&
                    (audioSamples[index - (heightThreshold - 1)] > -500) &&
                    (audioSamples[index] < 0)
                    ) {
                maxDelta = audioSamples[index] - audioSamples[index - (heightThreshold - 1)];
                endIndex = index;
            }
        }
        return endIndex;
    }

    /**
     * Uses the same run search as measurePulseWidth, but finds the edge with findInvertedPeak for
     * positivePhase and findNegativePeak otherwise; decodeBits uses it for edgeType 3.
     */
    static private int measureInvertedPulseWidth(short[] audioSamples, int startIndex, int endIndex, boolean positivePhase, int heightTheshold) {
        int pulseWidth;

        if (positivePhase) {
            int negativeRunStartIndex = findNegativeRunStart(audioSamples, startIndex, endIndex);
            int positiveRunStartIndex = findPositiveRunStart(audioSamples, negativeRunStartIndex, endIndex);

            if (positiveRunStartIndex - startIndex > 176)
                pulseWidth = positiveRunStartIndex - startIndex;
            else
                pulseWidth = findInvertedPeak(audioSamples, startIndex, positiveRunStartIndex, heightTheshold) - startIndex;
        } else {
            int positiveRunStartIndex = findPositiveRunStart(audioSamples, startIndex, endIndex);
            int negativeRunStartIndex = findNegativeRunStart(audioSamples, positiveRunStartIndex, endIndex);

            if (negativeRunStartIndex - startIndex > 176)
                pulseWidth = negativeRunStartIndex - startIndex;
            else
                pulseWidth = findNegativePeak(audioSamples, startIndex, negativeRunStartIndex, heightTheshold) - startIndex;
        }
        return pulseWidth;
    }

    /**
     * Returns the sync start from findSyncStart, or, if that gives 0, the result of
     * findFrameStart, which is also 0 when neither finds a sync.
     */
    static public int findPulseEnd(short[] audioSamples, int startIndex, int stopIndex)
    {
        int currentIndex = findSyncStart(audioSamples, startIndex, stopIndex);
        if (0 >= currentIndex) {
            currentIndex = findFrameStart(audioSamples, startIndex, stopIndex);
        }

        return currentIndex;
    }

    /**
     * Finds the steepest fall over heightThreshold-1 samples from above 500 to below 0, and
     * returns its end index or stopIndex.
     */
    static private int findInvertedPeak(short[] audioSamples, int startIndex, int stopIndex, int heightThreshold) {
        int maxDelta = 0;
        int endIndex = stopIndex;
        for (int index = startIndex + heightThreshold - 1; index < stopIndex - 4; index++) {
            if ((audioSamples[index - (heightThreshold - 1)] - audioSamples[index] > maxDelta) &&
                    (audioSamples[index] < 0) &&
                    (audioSamples[index - (heightThreshold - 1)] > 500)
                    ) {
                maxDelta = audioSamples[index - (heightThreshold - 1)] - audioSamples[index];
                endIndex = index;
            }
        }
        return endIndex;
    }

    /**
     * Walks pulses with measurePulseWidth and returns the start of the first one wider than 49
     * samples, or -1 if none appears before stopIndex - 176. Each run search may reach stopIndex -
     * 176, so a gap longer than 176 samples is measured whole here.
     */
    static public int findEndPulse(short[] audioSamples, int startIndex, int stopIndex) {
        boolean positivePhase = true;
        int currentSample = startIndex;
        int maxFrameCount = -1;

        while (currentSample < stopIndex - 176) {
            if (positivePhase)
                positivePhase = false;
            else
                positivePhase = true;

            int pulseWidth = measurePulseWidth(audioSamples, currentSample, stopIndex - 176, positivePhase, 3);
            if (pulseWidth > 49) {
                logDebug("EndPulse ++++:" + pulseWidth);
                maxFrameCount = currentSample;
                break;
            }
            currentSample += pulseWidth;
        }
        return maxFrameCount;
    }

    /**
     * Index 0 counts as found, because findEndPulse signals a miss with -1.
     */
    static public boolean hasEndPulse(short[] audioSamples, int startIndex, int stopIndex) {
        return (findEndPulse(audioSamples, startIndex, stopIndex) >= 0);
    }

    /**
     * Returns the first index of the first run of five negative samples, or lastSample if there is
     * none. For example, if samples 10 to 14 are negative, the count passes 4 at 14 and the method
     * returns 10.
     */
    static private int findNegativeRunStart(short[] samples, int firstSample, int lastSample) {
        int negativeCount = 0;
        for (int sample = firstSample; sample < lastSample; sample++) {
            if (samples[sample] < 0) {
                negativeCount++;
                if (negativeCount > 4) {
                    lastSample = sample - 4;
                    break;
                }
            } else {
                negativeCount = 0;
            }
        }
        return lastSample;
    }

    /**
     * Works like findNegativeRunStart for positive samples; a zero sample breaks either kind of
     * run.
     */
    static private int findPositiveRunStart(short[] samples, int firstSample, int lastSample) {
        int positiveCount = 0;
        for (int sample = firstSample; sample < lastSample; sample++) {
            if (samples[sample] > 0) {
                positiveCount++;
                if (positiveCount > 4) {
                    lastSample = sample - 4;
                    break;
                }
            } else {
                positiveCount = 0;
            }
        }
        return lastSample;
    }

    /**
     * Finds the steepest fall over heightThreshold-1 samples that ends below -500 and is followed
     * by four negative samples, and returns its end index or stopIndex, mirroring findPeakIndex.
     */
    static private int findTrailingPeak(short[] audioSamples, int startIndex, int stopIndex, int heightThreshold) {
        int maxDelta = 0;
        int endIndex = stopIndex;
        for (int index = startIndex + heightThreshold - 1; index < stopIndex - 4; index++) {
            if ((audioSamples[index - (heightThreshold - 1)] - audioSamples[index] > maxDelta) &&
                    (audioSamples[index] < -500) &&
                    (audioSamples[index + 1] < 0) &&
                    (audioSamples[index + 2] < 0) &&
                    (audioSamples[index + 3] < 0) &&
                    (audioSamples[index + 4] < 0)
                    ) {
                maxDelta = audioSamples[index - (heightThreshold - 1)] - audioSamples[index];
                endIndex = index;
            }
        }
        return endIndex;
    }

    /**
     * Returns the largest absolute sample in the range, never less than 500; the negation is done
     * in int, so -32768 becomes 32768 without wrapping.
     */
    private static int computeAmplitude(short[] samples, int firstSample, int lastSample) {
        int maxVal = 500;
        int sampleVal;
        for (int si = firstSample; si < lastSample; si++) {
            sampleVal = samples[si] > 0 ? samples[si] : -samples[si];
            if (sampleVal > maxVal)
                maxVal = sampleVal;
        }
        return maxVal;
    }

    /**
     * Centres the range's maximum and minimum on zero, in place. max and min start at 0, so an
     * all-positive range is shifted by half its peak; for example, max 3000 and min -1000 give an
     * offset of 1000 and a range of -2000 to 2000.
     */
    public static void removeDcOffset(short[] samples, int firstSample, int lastSample) {
        short maxVal = 0;
        short minVal = 0;
        short offset;
        for (int si = firstSample; si < lastSample; si++) {
            if (samples[si] > maxVal)
                maxVal = samples[si];
            else if (samples[si] < minVal)
                minVal = samples[si];
        }
        offset = (short)((maxVal + minVal) / 2);
        for (int si = firstSample; si < lastSample; si++) {
            samples[si] -= offset;
        }
    }

    /**
     * Returns the mean absolute sample, floored at 500; the range must not be empty, or the
     * division fails.
     */
    private static int computeMeanAmplitude(short[] samples, int firstSample, int lastSample) {
        int totalAmplitude = 0;
        int meanAmplitude = 0;
        for (int si = firstSample; si < lastSample; si++) {
            totalAmplitude += (samples[si] > 0) ? samples[si] : -samples[si];
        }
        meanAmplitude = totalAmplitude / (lastSample - firstSample);
        return (500 > meanAmplitude) ? 500 : meanAmplitude;
    }
}
