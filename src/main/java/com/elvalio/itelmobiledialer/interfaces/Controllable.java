package com.elvalio.itelmobiledialer.interfaces;

/**
 * Implemented by the main window, so that the fragments it hosts can ask it to change what it
 * shows.
 */
public interface Controllable {

   void handleControlRequest(ControlRequestType type);

   enum ControlRequestType {
      SWITCH_TO_FIRST_TAB
   }
}
