// Stands in for com.tutk.webrtc.AEC, the echo canceller class of an outside library that this
// build does not have. The app only declares a field of this type (SYWAudioRecord.mAec).
package com.tutk.webrtc;

public class AEC {
}
