// Stand-in for the iFlytek TTS engine's TtsDefs: its constants interface. NavigateMapService implements it but
// uses none of its members by name, so it is empty.
package com.iflytek.tts.TtsService;

public interface TtsDefs {
}
