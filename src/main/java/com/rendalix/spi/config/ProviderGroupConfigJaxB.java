/*
 * JAXB binding for a provider group element: its id, the optional primary attribute, and the
 * provider entries that ProviderGroupConfig resolves.
 */
package com.rendalix.spi.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

class ProviderGroupConfigJaxB {
    private String id;
    /**
     * Boxed so an absent attribute stays null; ProviderGroupConfig treats null as false.
     */
    private Boolean primary;
    private List<ProviderConfigJaxB> provider;

    public ProviderGroupConfigJaxB() {
    }

    @XmlAttribute(required = true)
    public String getId() {
        return id;
    }

    /**
     * Marks the Group as primary Group. 
     * Default: false
     * 
     * @param primary
     */
    public void setPrimary(Boolean primary) {
        this.primary = primary;
    }

    @XmlAttribute(required = false)
    public Boolean isPrimary() {
        return primary;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProvider(List<ProviderConfigJaxB> provider) {
        this.provider = provider;
    }

    /**
     * Created lazily, so a group without providers yields an empty list instead of null.
     */
    public List<ProviderConfigJaxB> getProvider() {
        if (provider == null) {
            provider = new ArrayList<ProviderConfigJaxB>();
        }
        return provider;
    }

    /**
     * True if any provider lists the application, with names compared ignoring case.
     */
    public boolean hasApplication(String application) {
        for (ProviderConfigJaxB p : getProvider()) {
            if (p.hasApplication(application)) {
                return true;
            }
        }
        return false;
    }
}
