package com.elvalio.itelmobiledialer.interfaces;

/**
 * Implemented by a list that filters itself by a search text.
 */
public interface SearchQueryListener {
   void setQuery(String query);
}
