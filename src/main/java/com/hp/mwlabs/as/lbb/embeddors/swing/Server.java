/*
 * Runs the product as a desktop (Swing) server. main builds a Server from the command-line
 * arguments, names the current thread after it and executes it. Any Throwable, including one
 * thrown by the constructor, is shown in an exception dialog before the process exits. The class
 * adds only its own class name as the resource bundle base and a product descriptor read under the
 * "about.lbb" key, created on first use.
 */
package com.hp.mwlabs.as.lbb.embeddors.swing;

import com.hp.mw.common.lang.ApplicationException;
import com.hp.mw.common.swing.DefaultExceptionDialog;
import com.hp.mw.csf.ProductDescriptor;
import com.hp.mw.csf.ProductDescriptorSupport;

import java.awt.Dialog;

import javax.swing.JFrame;

////////////////////////////////////////////////////////////////////////
//
//	com.hp.mwlabs.as.lbb.embeddors.swing.Server
//
////////////////////////////////////////////////////////////////////////
public class Server 
extends com.hp.mwlabs.csf.embeddors.swing.Server
{
////////////////////////////////////////////////////////////////////////

	public static final String CLASS = Server.class.getName();

//////////////////////////////////////////////////

        public static void main(String args[])
        {
                try {
                        // The thread is renamed only after construction succeeds, because the name
                        // comes from the new server.
                        Server server = new Server(args);
                        Thread.currentThread().setName(server.getName());
                        server.execute();
                } catch (Throwable ex) {
                        // A null owner frame is passed, so the dialog is not tied to any window.
                        Dialog exceptionDialog = (new DefaultExceptionDialog((JFrame)null, ex));
			exceptionDialog.show();
                        // The process ends with exit status 0 here too, the same as a normal
                        // shutdown would report.
                        System.exit(0);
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
		// Built once on the first call from the bundle base name and the "about.lbb" key, then the
		// same instance is returned on every later call.
		if(m_productDescriptor == null)
			m_productDescriptor = new ProductDescriptorSupport(getResourceBundleBaseName(), "about.lbb");
			
		return(m_productDescriptor);
	}

///////////////////////////////////////////////////

	private		ProductDescriptor		m_productDescriptor;

////////////////////////////////////////////////////////////////////////
}
////////////////////////////////////////////////////////////////////////
