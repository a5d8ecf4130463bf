/*
 * Launches a VM on a remote host by opening a TCP connection to the DAL listener on getPort(),
 * sending one length-prefixed, XOR-scrambled command and reading its short reply. start builds a
 * separator-delimited argument string from the VM's program, sapphire or sapphires port, id, hpjmx
 * port and optional config and group. It sends writeHeader's "Cmd-Length = n" line, then the
 * scrambled bytes, and returns an ActiveVMImpl only when the reply begins with OK. The logger is
 * set in initialize and cleared in destroy, so start needs initialize to have run before it can
 * log. stop, isRunning and getActiveVM throw UnsupportedOperationException.
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.lbb.ActiveVM;
import com.hp.mw.as.lbb.VM;
import com.hp.mw.as.lbb.VMAppMap;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class LBBActivationImpl extends AbstractActivation
{
    public static final String CLASS = LBBActivationImpl.class.getName();
    public static final int DEFAULT_PORT = 12345;
    /**
     * Character code 4 joins the program name, each flag and each value into one string;
     * concatenated as a char it adds that single character, not the digit 4.
     */
    public static final char PARAMETER_SEPARATOR = 4;
    public static final String PORT_ARG;
    public static final String JMXPORT_ARG;
    public static final String CONFIG_ARG;
    public static final String GROUP_ARG;
    public static final String VMID_ARG;
    protected static final String DAL_HEADER;
    private Logger m_log;


    public LBBActivationImpl()
    {
    }

    /**
     * Reports true when a TCP connection to host on getPort() opens and closes; any exception,
     * such as an unknown host or a refused connection, yields false. vmAppMap is not consulted.
     */
    public boolean ping(VMAppMap vmAppMap, String host)
    {
        boolean bResult = false;
        try
        {
            Socket s = new Socket(host, getPort());
            s.close();
            bResult = true;
        }
        catch(Exception exception) { }
        return bResult;
    }

    public void initialize()
    {
        m_log = LogChannelFactory.getChannel("LBB").getLogger();
    }

    public boolean stop(ActiveVM activeVM)
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Gives 12345 as this activation's default port.
     */
    protected int getDefaultPort()
    {
        return DEFAULT_PORT;
    }

    public boolean isRunning(ActiveVM activeVM)
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public ActiveVM getActiveVM(VM vm)
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public void destroy()
    {
        m_log = null;
    }

    /**
     * Returns null when the DAL cannot be reached, the request cannot be written or read, or the
     * reply does not start with OK; each failure is logged under its own message key.
     */
    public ActiveVM start(VM vm, int timeout)
    {
        ActiveVM result;
label0:
        {
            result = null;
            Socket pSock;
            BufferedInputStream pSockIn;
            BufferedOutputStream pSockOut;
            try
            {
                // The socket and both buffered streams are made together; a failure in any leaves
                // all three null, and the break below skips the request.
                pSock = new Socket(vm.getHost(), getPort());
                pSockIn = new BufferedInputStream(pSock.getInputStream());
                pSockOut = new BufferedOutputStream(pSock.getOutputStream());
            }
            catch(Exception ex)
            {
                pSock = null;
                pSockIn = null;
                pSockOut = null;
                m_log.error("couldNotConnectToDAL", vm.getHost(), new Integer(getPort()), ex.getMessage());
            }
            if(pSock == null)
                break label0;
            byte byteResponse[] = null;
            try
            {
                String protocol = "sapphire";
                // Prefers the sapphire URL and falls back to sapphires, keeping the chosen
                // protocol name for the ActiveVMImpl. If neither URL exists, or there is no hpjmx
                // URL, getPort throws NullPointerException, which the generic catch logs as
                // otherErrorStartingVM.
                URL sapphireUrl = vm.getURLByProtocol(protocol);
                if(sapphireUrl == null)
                {
                    protocol = "sapphires";
                    sapphireUrl = vm.getURLByProtocol(protocol);
                }
                int sapphirePort = sapphireUrl.getPort();
                URL jmxUrl = vm.getURLByProtocol("hpjmx");
                int jmxPort = jmxUrl.getPort();
                String tmpString = vm.getProgram();
                if(tmpString == null)
                    tmpString = DEFAULT_PROGRAM;
                // Order is program, -port, sapphire port, -embeddorName, VM id, -jmxport, jmx
                // port, all joined by the separator; for program P, port 8000, id vm1 and jmx port
                // 9000 that is seven fields in that order.
                String outputData = tmpString + PARAMETER_SEPARATOR + PORT_ARG + PARAMETER_SEPARATOR + sapphirePort + PARAMETER_SEPARATOR + VMID_ARG + PARAMETER_SEPARATOR + vm.getId() + PARAMETER_SEPARATOR + JMXPORT_ARG + PARAMETER_SEPARATOR + jmxPort;
                tmpString = vm.getConfig();
                if(tmpString != null)
                    outputData = outputData + PARAMETER_SEPARATOR + CONFIG_ARG + PARAMETER_SEPARATOR + tmpString;
                tmpString = vm.getGroup();
                if(tmpString != null)
                    outputData = outputData + PARAMETER_SEPARATOR + GROUP_ARG + PARAMETER_SEPARATOR + tmpString;
                // The header announces the character count; encrypt emits one byte per character,
                // so the count matches the bytes that follow.
                int cmdLength = outputData.length();
                writeHeader(pSockOut, cmdLength);
                byteResponse = encrypt(outputData, cmdLength);
                pSockOut.write(byteResponse);
                pSockOut.flush();
                try
                {
                    byteResponse = new byte[19];
                    // A single read into a 19-byte buffer; only the first two bytes are inspected,
                    // so a first read shorter than 2 bytes counts as an invalid response even if
                    // more data would follow.
                    int read = pSockIn.read(byteResponse);
                    // the DAL answers "OK" on success
                    if(read < 2 || byteResponse[0] != 79 || byteResponse[1] != 75)
                    {
                        m_log.error("invalidDALResponse", vm.getHost(), new Integer(getPort()));
                    } else
                    {
                        // The host and the protocol that supplied the port identify the started
                        // VM; the third value is the literal "<unknown>".
                        result = new ActiveVMImpl(protocol, vm.getHost(), "<unknown>");
                    }
                }
                catch(IOException ex)
                {
                    m_log.error("errorReadingDALResponse", vm.getHost(), new Integer(getPort()), ex.getMessage());
                }
            }
            catch(IOException ex)
            {
                m_log.error("errorWritingDALRequest", vm.getHost(), new Integer(getPort()), ex.getMessage());
            }
            catch(Exception ex)
            {
                m_log.error("otherErrorStartingVM", vm.getId(), ex.getMessage());
            }
            finally
            {
                // closed on every path, a failed request included
                try
                {
                    pSock.close();
                }
                catch(IOException ex)
                {
                    m_log.error("errorClosingDALSocket", vm.getHost(), new Integer(getPort()), ex.getMessage());
                }
            }
        }
        return result;
    }

    // chained XOR scrambling expected by the DAL, seeded from the command length
    private byte[] encrypt(String data, int len)
    {
        // The seed is len % 254 + 1, so it lies in 1..254; a 10-character command starts with key
        // 11.
        char cLastCipherChar = (char)(len % 254 + 1);
        byte encryptedBytes[] = new byte[len];
        for(int i = 0; i < len; i++)
        {
            char nextChar = (char)(data.charAt(i) ^ cLastCipherChar);
            // Each next key adds the previous key to the emitted byte, so every output byte
            // depends on all earlier ones. Example: 'a' (97) with key 11 gives 97 ^ 11 = 106, and
            // the next key is (11 + 106) % 254 + 1 = 118.
            cLastCipherChar = (char)((cLastCipherChar + nextChar) % 254 + 1);
            encryptedBytes[i] = (byte)nextChar;
        }

        return encryptedBytes;
    }

    /**
     * Reverses encrypt for len scrambled characters: same seed, XOR with the current key, and the
     * key update uses the scrambled character, so it walks the same key sequence; 106 with key 11
     * gives back 97.
     */
    private String decrypt(String data, int len)
    {
        StringBuffer outputBuf = new StringBuffer(len);
        char cLastCipherChar = (char)(len % 254 + 1);
        int i = 0;
        do
        {
            if(i >= len)
                break;
            char cCipherChar = data.charAt(i);
            char cPlainChar = (char)(cCipherChar ^ cLastCipherChar);
            cLastCipherChar = (char)((cLastCipherChar + cCipherChar) % 254 + 1);
            outputBuf.append(cPlainChar);
            i++;
        } while(true);
        return outputBuf.toString();
    }

    /**
     * Writes the header prefix, the decimal length and a blank line, encoded with the platform
     * default charset, and flushes so the header reaches the stream before the payload.
     */
    protected void writeHeader(OutputStream out, int cmdLength)
        throws IOException
    {
        String sHeader = DAL_HEADER + cmdLength + "\n\n";
        out.write(sHeader.getBytes());
        out.flush();
    }

    /**
     * Fills in the flag names and the header prefix used to build each request.
     */
    static 
    {
        PORT_ARG = "-port";
        JMXPORT_ARG = "-jmxport";
        CONFIG_ARG = "-cfg";
        GROUP_ARG = "-group";
        VMID_ARG = "-embeddorName";
        DAL_HEADER = "Cmd-Length = ";
    }
}
