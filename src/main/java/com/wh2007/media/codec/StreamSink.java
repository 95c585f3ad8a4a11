package com.wh2007.media.codec;

/**
 * Receiver of a StreamController's output.
 */
public interface StreamSink {
}
