/*
 * Mutable JAXB binding for one provider element: the id attribute, its application elements, a
 * connection element, and the transport and validator class settings. JAXB fills it through the
 * setters, and ProviderConfig then reads it once to build its resolved form.
 */
package com.rendalix.spi.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

class ProviderConfigJaxB {
    private List<ApplicationConfigJaxB> applications;
    private ConnectionConfigJaxB connection;
    private String id;

    public ProviderConfigJaxB() {
    }

    /**
     * Defaults that hold when the XML leaves these values unset: the transport starts as the SOAP
     * transport's class name and the validator as the DEFAULT validator's class name. An
     * explicitly empty validator value replaces the default, and ProviderConfig then rejects the
     * entry.
     */
    private String transportMethod = ProviderConfig.TransportType.SOAP.getClassName();
    private String providerValidatorClass = ProviderConfig.ProviderValidatorType.DEFAULT.getClassName();

    public String getProviderValidatorClass() {
        return providerValidatorClass;
    }

    public void setProviderValidatorClass(String providerValidatorClass) {
        this.providerValidatorClass = providerValidatorClass;
    }

    /**
     * Lookup that ignores case and returns null when no application matches, whereas
     * ProviderConfig.getApplicationConfig throws.
     */
    public ApplicationConfigJaxB getApplicationConfig(String application) {
        for (ApplicationConfigJaxB c : applications) {
            if (c.getName().equalsIgnoreCase(application)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Creates the list on first access, so callers and iteration never see null even when no
     * application element was read.
     */
    @XmlElement(name = "application", required = true)
    public List<ApplicationConfigJaxB> getApplications() {
        if (applications == null) {
            applications = new ArrayList<ApplicationConfigJaxB>();
        }
        return applications;
    }

    @XmlElement(required = true)
    public ConnectionConfigJaxB getConnection() {
        return connection;
    }

    @XmlAttribute(required = true)
    public String getId() {
        return id;
    }

    public void setApplications(List<ApplicationConfigJaxB> applications) {
        this.applications = applications;
    }

    public void setConnection(ConnectionConfigJaxB connection) {
        this.connection = connection;
    }

    public boolean hasApplication(String application) {
        for (ApplicationConfigJaxB a : getApplications()) {
            if (a.getName().equalsIgnoreCase(application)) {
                return true;
            }
        }
        return false;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * sets the transport method.
     * 
     * @param transportMethod
     *            either a fully qualified Class name or one of the transport
     *            types SOAP, PLAIN or PLAIN_HTTP. A transport type name is
     *            replaced by the class name of the matching transport.
     */
    public void setTransportMethod(String transportMethod) {
        this.transportMethod = transportMethod;
    }

    public String getTransportMethod() {
        return transportMethod;
    }
}
