/*
 * Stand-in for the interface of the same name in the recyclerviewfastscroll library, which no
 * registry reached here serves. An adapter that implements it gives the fast scroller's bubble
 * its text.
 */
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {

    String getSectionTitle(int position);
}
