/*
 * Unchecked exception Engine throws for unsupported sources, methods and missing playback.
 */
package com.zenrelin.player.core;

public class EngineException extends RuntimeException {
    public EngineException(String msg) { super(msg); }
    public EngineException(String msg, Throwable cause) { super(msg, cause); }
}
