/*
 * Runs the product as a console server. main builds a Server from the command-line arguments,
 * names the current thread after it and executes it. An ApplicationException is reported on
 * standard error as its localized message followed by the message of its root cause. The class
 * adds only its own class name as the resource bundle base and a product descriptor read under the
 * "app.info" key, created on first use.
 */
package com.hp.mwlabs.as.lbb.embeddors.text;

import com.hp.mw.common.lang.ApplicationException;
import com.hp.mw.common.lang.LocalizedException;
import com.hp.mw.common.lang.WrapperException;
import com.hp.mw.csf.ProductDescriptor;
import com.hp.mw.csf.ProductDescriptorSupport;

////////////////////////////////////////////////////////////////////////
//
//	com.hp.mwlabs.as.lbb.embeddors.text.Server
//
////////////////////////////////////////////////////////////////////////
public class Server 
extends com.hp.mwlabs.csf.embeddors.text.Server
{
////////////////////////////////////////////////////////////////////////

	public static final String CLASS = Server.class.getName();

//////////////////////////////////////////////////

        public static void main(String args[])
        {
                try {
                        Server server = new Server(args);
                        Thread.currentThread().setName(server.getName());
			server.execute();
                } catch (ApplicationException ex) {
                        // The caught exception is read both as a LocalizedException for its
                        // message and as a WrapperException for its root cause. Only
                        // ApplicationException is caught, so any other throwable leaves main
                        // unhandled.
                        System.err.println(((LocalizedException)ex).getMessage());

                        Throwable cause = ((WrapperException)ex).getRootCause();
                        // The second line is printed only when a root cause exists.
                        if(cause != null)
                                System.err.println(cause.getMessage());
                }
        }

//////////////////////////////////////////////////

	public Server(String args[])
	throws ApplicationException
	{
		super(args);
	}

/////////////////////////////////////////////////

	public String getResourceBundleBaseName()
	{
		return(CLASS);
	}

//////////////////////////////////////////////////

	public ProductDescriptor getProductDescriptor()
	{
		// CLASS is passed directly rather than getResourceBundleBaseName(), so a subclass that
		// overrides the bundle base name does not change the bundle this descriptor reads. The
		// descriptor is built on the first call and reused afterwards.
		if(m_productDescriptor == null)
			m_productDescriptor = new ProductDescriptorSupport(CLASS, "app.info");
			
		return(m_productDescriptor);
	}

///////////////////////////////////////////////////

	private		ProductDescriptor		m_productDescriptor;

////////////////////////////////////////////////////////////////////////
}
////////////////////////////////////////////////////////////////////////
