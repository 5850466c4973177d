/*
 * Callback that receives a long message after its parts are merged.
 */
package com.bridevel.server.longsms;

/**
 * 长短信合并完成后的回调接口
 *
 */
public interface LongSMSCBEvent {

    void onFinished(LongMsg inMsg);
}
