/*
 * Callback through which each public call reports its code, message and optional payload to the
 * game.
 */
package com.baidu.game.unisdk;

/**
 * Result of one public call, handed to the game: a result code (0 is success), a description and
 * the call's payload (null when the call has none).
 */
public interface IResponse<T> {

    void onResponse(int resultCode, String resultDesc, T extraData);
}
