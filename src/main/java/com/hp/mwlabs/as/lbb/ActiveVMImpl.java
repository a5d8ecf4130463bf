package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.lbb.ActiveVM;

public class ActiveVMImpl implements ActiveVM {

    public static final String CLASS	            = ActiveVMImpl.class.getName();

    private long                m_activationTime;
    private String              m_protocol;
    private String		m_host;
    private String		m_processID;


    /** constructor */
    public ActiveVMImpl(String protocol, String host, String processID)
    {
        // The activation time is the moment of construction, in milliseconds since the epoch.
        this(System.currentTimeMillis(), protocol, host, processID);
    }


    /** constructor */
    public ActiveVMImpl(long activationTime, String protocol, String host, String processID)
    {
		m_activationTime = activationTime;
        m_protocol = protocol;
        m_host     = host;
        m_processID= processID;
    }


    /** get the time when the JVM became active */
    public long getActivationTime()
    {
        return m_activationTime;
    }


    /** get protocol under which application is reachable */
    public String getProtocol()
    {
        return m_protocol;
    }


    /** get active host */
    public String getHost()
    {
        return m_host;
    }


    /** get process id */
    public String getProcessID()
    {
        return m_processID;
    }
    
}
