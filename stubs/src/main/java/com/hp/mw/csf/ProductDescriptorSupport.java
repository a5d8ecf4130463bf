/*
 * Stand-in for the host service framework (not part of the broker): a product description read
 * from a resource bundle.
 */
package com.hp.mw.csf;

import com.hp.mw.common.util.ResourceManager;

public class ProductDescriptorSupport implements ProductDescriptor {
    private final String m_bundleBaseName;
    private final String m_key;

    public ProductDescriptorSupport(String bundleBaseName, String key) {
        m_bundleBaseName = bundleBaseName;
        m_key = key;
    }

    public String getDescription() {
        return ResourceManager.getString(m_bundleBaseName, m_key, m_key);
    }
}
