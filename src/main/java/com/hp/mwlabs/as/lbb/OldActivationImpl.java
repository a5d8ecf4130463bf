/*
 * Starts a VM through the same DAL wire protocol as LBBActivationImpl, but reports a boolean, and
 * startVM catches its own failures. The DAL port defaults to LBBActivationImpl.DEFAULT_PORT and
 * can be changed with setActivationPort; pingHostActivation and startVM read it on each call.
 * startVM opens a socket, sends the "Cmd-Length = n" header through writeDALHeader, then the
 * XOR-scrambled argument string, and succeeds only when the reply starts with OK. One static
 * logger, created in the static block, serves every instance; stopVM and destroy do nothing.
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.lbb.OldActivation;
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

public class OldActivationImpl implements OldActivation
{

    /**
     * Shared by all instances and set once when the class loads.
     */
    private static Logger m_log;
    private int m_activationPort;
    protected static final char PARAMETER_SEPARATOR = 4;
    protected static final String PORT_ARG;
    protected static final String JMXPORT_ARG;
    protected static final String CONFIG_ARG;
    protected static final String GROUP_ARG;
    protected static final String VMID_ARG;
    protected static final String DAL_HEADER;
    protected static final String DEFAULT_PROGRAM = "hpas";

    public OldActivationImpl()
    {
        m_activationPort = LBBActivationImpl.DEFAULT_PORT;
    }

    public int getActivationPort()
    {
        return m_activationPort;
    }

    public void setActivationPort(int activationPort)
    {
        m_activationPort = activationPort;
    }

    /**
     * Returns false instead of throwing when the header cannot be written or flushed, logging the
     * exception text; startVM then closes the socket and gives up.
     */
    protected boolean writeDALHeader(OutputStream out, int cmdLength)
    {
        String sHeader = DAL_HEADER + cmdLength + "\n\n";
        try
        {
            out.write(sHeader.getBytes());
            out.flush();
            return true;
        }
        catch(Exception ex)
        {
            m_log.error("errorWritingDALHeader2", ex.toString());
            return false;
        }
    }

    // chained XOR scrambling expected by the DAL, seeded from the command length
    private byte[] encrypt(String data, int len)
    {
        // Same scheme as LBBActivationImpl: seed len % 254 + 1 (a 300-character command starts at
        // 47), then XOR per character, with the key advanced by the emitted byte.
        char cLastCipherChar = (char)(len % 254 + 1);
        byte encryptedBytes[] = new byte[len];
        for(int i = 0; i < len; i++)
        {
            char nextChar = (char)(data.charAt(i) ^ cLastCipherChar);
            cLastCipherChar = (char)((cLastCipherChar + nextChar) % 254 + 1);
            encryptedBytes[i] = (byte)nextChar;
        }

        return encryptedBytes;
    }

    /**
     * Inverse of encrypt: feeding the scrambled character into the key update reproduces encrypt's
     * key sequence, so given the scrambled characters and the original length it restores the
     * command.
     */
    private String decrypt(String data, int len)
    {
        StringBuffer outputBuf = new StringBuffer();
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

    public void destroy()
    {
    }

    /**
     * True only if a TCP connection to targetHost on the activation port opens. Only IOException
     * maps to false; other exceptions from the Socket constructor reach the caller. vmAppMap is
     * not used.
     */
    public boolean pingHostActivation(VMAppMap vmAppMap, String targetHost)
    {
        boolean bResult;
        try
        {
            Socket s = new Socket(targetHost, getActivationPort());
            s.close();
            bResult = true;
        }
        catch(IOException ex)
        {
            bResult = false;
        }
        return bResult;
    }

    /**
     * Returns false on every failure: connect or stream setup (logged as warnings), header write,
     * a reply of at most one byte, a reply not starting with OK, or any exception while building
     * or sending the command.
     */
    public boolean startVM(VM vm)
    {
        boolean result = false;
        Socket mSock = null;
        String targetHost = vm.getHost();
        int basePort = getActivationPort();
        try
        {
            mSock = new Socket(targetHost, basePort);
        }
        catch(Exception ex)
        {
            m_log.warn("couldNotConnectToDAL", targetHost, "" + basePort, ex.getMessage());
            return result;
        }
        BufferedOutputStream pDalSockOut;
        BufferedInputStream pDalSockIn;
        try
        {
            pDalSockOut = new BufferedOutputStream(mSock.getOutputStream());
            pDalSockIn = new BufferedInputStream(mSock.getInputStream());
        }
        catch(Exception ex)
        {
            // This early return bypasses the close in the later catch, so the socket is closed
            // here.
            try
            {
                mSock.close();
            }
            catch(Exception exception) { }
            m_log.warn("couldNotConnectToDAL", targetHost, "" + basePort, ex.getMessage());
            return result;
        }
        byte byteResponse[] = null;
        int sapphireURLPort = 0;
        try
        {
            // Falls back from sapphire to sapphires; with neither, or with no hpjmx URL, getPort
            // throws NullPointerException and the outer catch logs otherErrorStartingVM.
            URL sapphireURL = vm.getURLByProtocol("sapphire");
            if(sapphireURL == null)
                sapphireURL = vm.getURLByProtocol("sapphires");
            URL jmxURL = vm.getURLByProtocol("hpjmx");
            sapphireURLPort = sapphireURL.getPort();
            String tmpString = vm.getProgram();
            if(tmpString == null)
                tmpString = DEFAULT_PROGRAM;
            int jmxURLPort = jmxURL.getPort();
            String outputData = tmpString + PARAMETER_SEPARATOR + PORT_ARG + PARAMETER_SEPARATOR + sapphireURLPort + PARAMETER_SEPARATOR + VMID_ARG + PARAMETER_SEPARATOR + vm.getId() + PARAMETER_SEPARATOR + JMXPORT_ARG + PARAMETER_SEPARATOR + jmxURLPort;
            tmpString = vm.getConfig();
            if(tmpString != null)
                outputData = outputData + PARAMETER_SEPARATOR + CONFIG_ARG + PARAMETER_SEPARATOR + tmpString;
            tmpString = vm.getGroup();
            if(tmpString != null)
                outputData = outputData + PARAMETER_SEPARATOR + GROUP_ARG + PARAMETER_SEPARATOR + tmpString;
            // With one byte per character, encrypt's output has exactly the length the header
            // announces.
            int cmdLength = outputData.length();
            boolean wroteDALHeader = writeDALHeader(pDalSockOut, cmdLength);
            if(!wroteDALHeader)
            {
                m_log.error("errorWritingDALHeader", targetHost, "" + basePort);
                mSock.close();
                return result;
            }
            byteResponse = encrypt(outputData, cmdLength);
            pDalSockOut.write(byteResponse);
            pDalSockOut.flush();
            byteResponse = new byte[19];
            int read = pDalSockIn.read(byteResponse);
            // The socket is closed as soon as the reply is read, before the reply is checked.
            mSock.close();
            if(read <= 1)
            {
                m_log.error("errorReadingResponseFromDAL", targetHost, "" + basePort);
            } else
            {
                // Decodes the first two bytes with the platform charset and compares them to "OK";
                // the rest of the 19-byte buffer is ignored.
                String bs = new String(byteResponse, 0, 2);
                if("OK".equals(bs))
                    result = true;
                else
                    m_log.error("invalidReponseFromDAL", targetHost, "" + basePort);
            }
        }
        catch(Exception ex)
        {
            String error = ex.toString();
            // mSock is non-null at this point, and closing an already closed socket has no effect,
            // so this close is harmless after the one above.
            if(mSock != null)
                try
                {
                    mSock.close();
                }
                catch(Exception exception) { }
            m_log.error("otherErrorStartingVM", vm.getId(), error);
        }
        return result;
    }

    public void stopVM(VM vm)
    {
    }

    static 
    {
        m_log = LogChannelFactory.getChannel("LBB").getLogger();
        PORT_ARG = "-port";
        JMXPORT_ARG = "-jmxport";
        CONFIG_ARG = "-cfg";
        GROUP_ARG = "-group";
        VMID_ARG = "-embeddorName";
        DAL_HEADER = "Cmd-Length = ";
    }
}
