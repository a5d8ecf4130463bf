/*
 * Controls processes on remote hosts by sending HTTP GET requests to a daemon on the given host at
 * getPort(), with one path per action: /ping, /launch, /process, /status and /destroy. Parameters
 * travel as DAL-* request headers. A call counts as successful only when the HTTP code is 200 and
 * the DAL-Status-Code response header is exactly "200". Network and parsing failures are
 * swallowed, so callers see false or null rather than an exception, and only start logs why it
 * failed. start and getActiveVM build the same numbered argument headers from the VM's URLs, id,
 * config and group.
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.lbb.ActiveVM;
import com.hp.mw.as.lbb.VM;
import com.hp.mw.as.lbb.VMAppMap;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HTTPActivationImpl
	extends AbstractActivation
{
	
	public static final String CLASS = HTTPActivationImpl.class.getName();

		public static final int DEFAULT_PORT = 12346;
		
		public static final String PORT_ARG = "port";
		
		public static final String JMXPORT_ARG = "jmxport";
		
		public static final String CONFIG_ARG = "cfg";
		
		public static final String GROUP_ARG = "group";
		
		public static final String VMID_ARG = "embeddorName";
	
		/**
		 * Used only by start; destroy sets it to null.
		 */
		private Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();
		
    public boolean ping(VMAppMap vmAppMap, String activationHost)
    {
    	boolean up = false;
    	
    	try
    	{
			// Checks the daemon on activationHost itself rather than any process it runs.
			URL url = new URL("http",activationHost,getPort(),"/ping");
	    	
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			// Opening the input stream sends the request; a non-2xx response makes this throw,
			// which ends up as false. The headers stay readable after the stream is closed.
			con.getInputStream().close();
			
	    	if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
	    	{
	    		String status = con.getHeaderField("DAL-Status-Code");
	    		// An HTTP 200 alone is not enough; the daemon's own status header must also read
	    		// 200.
	    		if(status != null && status.equals("200"))
	    		{
	    			up = true;
	    		}
	    	}
    	}
    	catch(Exception e)
    	{
    		
    	}

      return up;
    }

    /**
	 * No-op for this implementation
	 */
    public void initialize()
    {
    	
    }
    
	public boolean stop(ActiveVM avm) throws UnsupportedOperationException
	{
		boolean successful = false;
    	String host = avm.getHost();
    	if(host == null)
    	{
    		return false;
    	}

		try
    	{
			URL url = new URL("http",host,getPort(),"/destroy");
	    	
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
				
			// The process is named only by this header, while the host selects which daemon
			// receives the request.
			con.setRequestProperty("DAL-Process-Id",avm.getProcessID());

			con.getInputStream().close();
			
			
	    	if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
	    	{
	    		String status = con.getHeaderField("DAL-Status-Code");
	    		if(status != null && status.equals("200"))
	    		{
	    			successful = true;
	    		}
	    	}
		}
    	catch(Exception e)
    	{
			
		}
		
		return successful;
		
	}

	protected int getDefaultPort()
	{
		return DEFAULT_PORT;
	}

	public boolean isRunning(ActiveVM avm) throws UnsupportedOperationException
	{
		boolean running = false;
    	String host = avm.getHost();
    	if(host == null)
    	{
    		return false;
    	}

		try
    	{
			URL url = new URL("http",host,getPort(),"/status");
	    	
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
				
			con.setRequestProperty("DAL-Process-Id",avm.getProcessID());

			con.getInputStream().close();
			
			
	    	if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
	    	{
	    		String status = con.getHeaderField("DAL-Status-Code");
	    		if(status != null && status.equals("200"))
	    		{
	    			status = con.getHeaderField("DAL-Exit-Value");
	    			// Only an exit value of exactly "-2" counts as running; any other value or a
	    			// missing header gives false.
	    			if(status != null && status.equals("-2"))
	    			{
	    				running = true;
	    			}
	    		}
	    	}
		}
    	catch(Exception e)
    	{
			
		}
		
		return running;
	}
	
	public ActiveVM getActiveVM(VM vm)
		throws UnsupportedOperationException
	{
		ActiveVM avm = null;
    	String host = vm.getHost();
    	if(host == null)
    	{
    		return null;
    	}

		try
    	{
			URL url = new URL("http",host,getPort(),"/process");
	    	
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			
			// The sapphire URL is preferred, with sapphires as the fallback, when choosing the
			// port argument.
			URL sapphireURL = vm.getURLByProtocol("sapphire");
			if(sapphireURL == null)
			{
				sapphireURL = vm.getURLByProtocol("sapphires");
			}
			// A URL with no explicit port gives -1 from getPort; like a missing URL, it sends no
			// port argument.
			int sapphirePort = sapphireURL == null ? 0 : Math.max(sapphireURL.getPort(), 0);
			
			URL jmxURL = vm.getURLByProtocol("hpjmx");
			int jmxPort = jmxURL == null ? 0 : Math.max(jmxURL.getPort(), 0);

			String program = vm.getProgram();
			if(program == null)
			{
				program = DEFAULT_PROGRAM;
			}
			
			con.setRequestProperty("DAL-Application",program);
			
			// Arguments are numbered from 1 with no gaps, because argCount rises only when a
			// header is actually set. For example, with no sapphire port, jmx port 9000, no config
			// and group g, the headers are DAL-Argument-1 embeddorName=<vm id>, DAL-Argument-2
			// jmxport=9000 and DAL-Argument-3 group=g.
			int argCount = 1;
			if(sapphirePort != 0)
			{
				con.setRequestProperty("DAL-Argument-"+argCount++,PORT_ARG+"="+sapphirePort);
			}
			// Always sent, even when getId returns null, in which case the value reads
			// embeddorName=null.
			con.setRequestProperty("DAL-Argument-"+argCount++,VMID_ARG+"="+vm.getId());
			if(jmxPort != 0)
			{
				con.setRequestProperty("DAL-Argument-"+argCount++,JMXPORT_ARG+"="+jmxPort);
			}

			String cfg = vm.getConfig();
			// An empty config string is skipped, but an empty group string is still sent.
			if(cfg != null && cfg.length() > 0)
			{
				con.setRequestProperty("DAL-Argument-"+argCount++,CONFIG_ARG+"="+cfg);
			}

			String group = vm.getGroup();
			if(group != null)
			{
				con.setRequestProperty("DAL-Argument-"+argCount++,GROUP_ARG+"="+group);
			}

			con.getInputStream().close();
			
			
	    	if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
	    	{
	    		String status = con.getHeaderField("DAL-Status-Code");
	    		if(status != null && status.equals("200"))
	    		{
	    			status = con.getHeaderField("DAL-Launch-Time");
	    			if(status != null)
	    			{
	    				try
	    				{
	    					// A launch time that is not a decimal long leaves avm null, as does a
	    					// missing DAL-Process-Id header.
	    					long launchTime = Long.parseLong(status);
		    				status = con.getHeaderField("DAL-Process-Id");
		    				if(status != null)
		    				{
		    					avm = new ActiveVMImpl(launchTime,"http",vm.getHost(),status);
		    				}
	    				}
	    				catch(NumberFormatException nfe)
	    				{
	    					
	    				}
	    			}
	    		}
	    	}
		}
    	catch(Exception e)
    	{
			
		}
		
		return avm;
	}
	
	public void destroy()
	{
		m_log = null;
	}

	public ActiveVM start(VM vm, int stdoutLimit)
	{
		ActiveVM avm = null;
		// Without a host no URL can be built, so nothing is sent and nothing is logged.
		if(vm == null || vm.getHost() == null)
		{
			return null;
		}
		HttpURLConnection con = null;
		try
		{
			con = (HttpURLConnection)
				new URL("http",vm.getHost(),getPort(),"/launch").openConnection();
		}
	    catch (MalformedURLException e)
	    {
	      m_log.error("errorConstructingURL", vm.getHost(),new Integer(getPort()),"http",e.getMessage());
	    }
	    catch (IOException e)
	    {
	      m_log.error("errorConnectingToDAL", vm.getHost(),new Integer(getPort()),"http",e.getMessage());
	    }
		// con is null only when opening the connection failed; that cause is logged above and
		// couldNotConnectToDAL is logged again below.
		if (con != null)
		{
			InputStream in = null;

			URL sapphireURL = vm.getURLByProtocol("sapphire");
			if(sapphireURL == null)
			{
				sapphireURL = vm.getURLByProtocol("sapphires");
			}
			int sapphirePort = sapphireURL == null ? 0 : Math.max(sapphireURL.getPort(), 0);
			
			URL jmxURL = vm.getURLByProtocol("hpjmx");
			int jmxPort = jmxURL == null ? 0 : Math.max(jmxURL.getPort(), 0);

			String program = vm.getProgram();
			if(program == null)
			{
				program = DEFAULT_PROGRAM;
			}
			
			con.setRequestProperty("DAL-Application",program);
			
			int argCount = 1;
			if(sapphirePort != 0)
			{
				con.setRequestProperty("DAL-Argument-"+argCount++,PORT_ARG+"="+sapphirePort);
			}
			con.setRequestProperty("DAL-Argument-"+argCount++,VMID_ARG+"="+vm.getId());
			if(jmxPort != 0)
			{
				con.setRequestProperty("DAL-Argument-"+argCount++,JMXPORT_ARG+"="+jmxPort);
			}

			String cfg = vm.getConfig();
			if(cfg != null && cfg.length() > 0)
			{
				con.setRequestProperty("DAL-Argument-"+argCount++,CONFIG_ARG+"="+cfg);
			}

			String group = vm.getGroup();
			if(group != null)
			{
				con.setRequestProperty("DAL-Argument-"+argCount++,GROUP_ARG+"="+group);
			}
			
			// A limit of zero or less sends no DAL-Log-Size header, leaving the output size to the
			// daemon.
			if(stdoutLimit > 0)
			{
				con.setRequestProperty("DAL-Log-Size",Integer.toString(stdoutLimit));
			}

			try
			{
				in = con.getInputStream();
				// getInputStream has already sent the request and throws for HTTP error codes,
				// which lands in the IOException handler. The else branch below therefore sees
				// only response codes that did not make it throw.
				int responseCode = con.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					String status = con.getHeaderField("DAL-Status-Code");
					if(status != null && status.equals("200"))
					{
						status = con.getHeaderField("DAL-Process-Id");
						if(status != null)
		    				{
		    					// Unlike getActiveVM, this result carries no launch time.
		    					avm = new ActiveVMImpl("http",vm.getHost(),status);
		    				}
		    			else
		    			{
		    				m_log.error("errorReadingProcessId",
		    					program,
		    					vm.getHost(),
		    					new Integer(getPort()));
		    			}
					}
					else
					{
						if(vm == null)
						{
							m_log.error("errorActivatingApplication","nullvm");
						}
						else
						{
							m_log.error("errorActivatingApplication",
										(vm.getId() == null ? "nullvmid" : vm.getId()),
										(program == null ? "nullprogram" : program),
										(vm.getHost() == null ? "nullhost" : vm.getHost()),
										new Integer(getPort()),
										(status == null ? "nullheader" : status),
										(con == null ? "nullconnection" : con.getHeaderField("DAL-Reason-Phrase")));
						}
					}
					// The response body is printed whether or not the daemon reported success,
					// provided the HTTP code was 200.
					readActivationOutput(con,in);
				}
				else
				{
					m_log.error("errorProcessingRequest",
						vm.getHost(),
						new Integer(getPort()),
						new Integer(responseCode));
				}
			}
			catch (IOException e)
			{
				m_log.error("errorWritingDALRequest",
					vm.getHost(),
					new Integer(getPort()),
					e.getMessage());
			}
		}
		else
		{
			m_log.error("couldNotConnectToDAL",
				vm.getHost(),
				new Integer(getPort()));
		}
		return avm;
	}
	
	/**
	 * Copies the body line by line to standard output until end of stream, then closes it; con
	 * plays no part in the copy.
	 */
	protected void readActivationOutput(HttpURLConnection con, InputStream in)
	{
		try
		{
			// Uses the platform default charset, and closes the stream also after a read error.
			BufferedReader br =	new BufferedReader(new InputStreamReader(in));
			String str;
			do
			{
				str = br.readLine();
				if(str != null)
				{
					System.out.println(str);
				}
			}
			while(str != null);
			br.close();				
		}
		catch(IOException ioe)
		{
			// ignored, but the stream is closed
			try
			{
				in.close();
			}
			catch(IOException e)
			{
			}
		}
	}
}
