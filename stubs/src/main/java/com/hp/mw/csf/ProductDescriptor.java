/*
 * Stand-in for the host service framework (not part of the broker): describes the product an
 * embeddor starts.
 */
package com.hp.mw.csf;

public interface ProductDescriptor {
    String getDescription();
}
