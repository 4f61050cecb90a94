package com.elvalio.itelmobiledialer.ims;

/**
 * An adapter of the chat's inline contact picker whose ticked rows can be cleared at once.
 */
public interface SelectionAdapter {
   void clearSelection();
}
