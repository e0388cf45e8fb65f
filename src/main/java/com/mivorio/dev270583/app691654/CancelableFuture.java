package com.mivorio.dev270583.app691654;

/**
 * Represents a potentially cancelable operation.
 */
public interface CancelableFuture extends Cancelable {

}
