package com.wh2007.include;

/**
 * Base of the error-code constants (ErrorMessageProvider); the codes are written as literals where
 * they are used.
 */
public interface ErrorCodes {
}
