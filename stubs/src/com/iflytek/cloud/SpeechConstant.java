/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): the microphone and the recognition
 * service are a device and a server that are not to be had, not rebuilt. What is "heard" comes
 * from the Java system property "iflytek.heard" (see SpeechRecognizer).
 * Parameter names for SpeechRecognizer.setParameter.
 */
package com.iflytek.cloud;

public class SpeechConstant {
	public static final String LANGUAGE = "language";
	public static final String ACCENT = "accent";
	public static final String VAD_BOS = "vad_bos";
	public static final String VAD_EOS = "vad_eos";
	public static final String ASR_PTT = "asr_ptt";
	public static final String ASR_AUDIO_PATH = "asr_audio_path";
}
