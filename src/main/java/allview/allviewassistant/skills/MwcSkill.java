/*
 * Sends one-byte command frames to a device over TCP: each SendCommand opens a fresh socket,
 * writes a 0x01 byte, then a frame of start byte, length, command and value, and closes the
 * stream.
 */
package allview.allviewassistant.skills;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Sends short command frames to a device over TCP, using the address in acIPAddress and the port
 * in tcpPort.
 */
public class MwcSkill{

    /**
     * All codes fit in one byte (the largest is 0x21), so the (byte) casts in the frame writers
     * keep them intact.
     */
    public static int START_COMMAND		=					0x7E;	//126
    public static int GET_ENCRYPTION =						0x0001;
    public static int SET_CONN_MODE =						0x000A;
    public static int GET_CONN_MODE =						0x000B;
    public static int SET_SSID_TO_CONNECT_TO =				0x000C;
    public static int GET_SSID_TO_CONNECT_TO =				0x000D;
    public static int SET_PASSWORD_FOR_SSID	=				0x000E;
    public static int GET_PASSWORD_FOR_SSID	=				0x000F;
    public static int SET_GPIO1 =							0x0010;
    public static int GET_GPIO1 =							0x0011;
    public static int SET_HOSTNAME =						0x0012;
    public static int GET_HOSTNAME =						0x0013;
    public static int SET_GPIO2	=							0x0014;
    public static int GET_GPIO2	=							0x0015;
    public static int SET_GPIO3 =							0x0016;
    public static int GET_GPIO3 =							0x0017;
    public static int SET_GPIO4 =							0x0018;
    public static int GET_GPIO4 =							0x0019;
    public static int SET_GPIO5 =							0x001A;
    public static int GET_GPIO5 =							0x001B;
    public static int SET_GPIO6 =							0x001C;
    public static int GET_GPIO6 =							0x001D;
    public static int SET_GPIO7 =							0x001E;
    public static int GET_GPIO7 =							0x001F;
    public static int SET_GPIO8 =							0x0020;
    public static int GET_GPIO8	=							0x0021;


    public static String acIPAddress = "172.22.68.132";
    private static int tcpPort = 1112;

    /**
     * Blocks on DNS lookup and connect, and Android refuses socket connections on the main thread,
     * so call this from a worker thread. Errors are only printed. Closing the output stream also
     * closes the socket.
     */
    public static void SendCommand(int Command, int value)
    {
        try 
        {
            InetAddress serverAddres = InetAddress.getByName(MwcSkill.acIPAddress);

            Socket socket = new Socket(serverAddres, MwcSkill.tcpPort);
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(0x01);
            outputStream.flush();

            MwcSkill.WriteCommand(Command, value, outputStream);

            outputStream.close();

        } catch (IOException e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Frame layout is [0x7E, length + 1, command, chars...]. SET_HOSTNAME with "ab" gives 7E 03 12
     * 61 62. Each char keeps only its low 8 bits, and the length byte wraps once a string exceeds
     * 254 chars.
     */
    private static void WriteCommand(int Command, String strValue, OutputStream os)
    {
        byte[] buffer = new byte[strValue.length() + 3];

        buffer[0] = (byte)MwcSkill.START_COMMAND;
        buffer[1] = (byte)(strValue.length() + 1);
        buffer[2] = (byte)Command;

        for(int i = 0; i < strValue.length(); i++)
            buffer[i + 3] = (byte)strValue.charAt(i);

        try {
            os.write(buffer);
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed 4-byte frame. SET_GPIO1 with value 1 gives 7E 02 10 01. Only the value's low byte is
     * sent, so 300 is sent as 0x2C.
     */
    private static void WriteCommand(int Command, int iValue, OutputStream os)
    {
        byte[] buffer = new byte[4];

        buffer[0] = (byte)MwcSkill.START_COMMAND;
        buffer[1] = 2;    //command+value
        buffer[2] = (byte)Command;
        buffer[3] = (byte)iValue;

        try {
            os.write(buffer);
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
