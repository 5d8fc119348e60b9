/*
 * Sends or receives one text message on a background thread and reports back through static
 * fields. Callers set address and payload, start the thread, then poll finished and read
 * resultCode: 0 on success, -20 for a received text under five characters, -13 on a
 * SecurityException, and -10 on any other failure.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsTask
implements Runnable
{
	
	static int retryCount;
	
	public static boolean finished = false;
	public static int resultCode;
	public static String address;
	public static String payload = "";
	public static String received = "";
	
	private static int mode;
	private static Thread worker = null;
	
	private static MessageConnection connection;
	private static boolean busy = false;

	/**
	 * Exceptions are swallowed, so this is also harmless before the first open, when connection is
	 * still null.
	 */
	public static void closeConnection()
	{
		try
		{
			connection.close();
		}
		catch(Exception e)
		{}
	}
	
	public void run()
	{
		try
		{
			Thread.yield();
			// Drops any connection left over from an earlier run before a new one is opened.
			closeConnection();
			Thread.yield();
			
			mode = address != null ? 1 : 0; // an address to send to makes this a send, else it receives
			if(mode == 1)
			{
				connection = (MessageConnection) Connector.open(address);
				Thread.yield();
				TextMessage message = (TextMessage) connection.newMessage("text");
				message.setPayloadText(payload);
				Thread.yield();
				connection.send(message);
				resultCode = 0;
			}
			else
			{
				connection = (MessageConnection) Connector.open(GameScreen.receiveAddress);
				Thread.yield();
				
				Message message = null;
				// Blocks this thread until a message arrives.
				message = connection.receive();
				if(message == null) throw new Exception();
				
				if (message instanceof TextMessage) received = ((TextMessage) message).getPayloadText();
				else 
				{
					// Any message that is not a TextMessage is treated as binary, with each byte
					// mapped to one character.
					byte[] payloadData = ((BinaryMessage)message).getPayloadData();
					received = new String(payloadData, "ISO8859_1");
				}
				
				if(received.length() < 5) resultCode = -20;
				else resultCode = 0;
			}
		}
		catch (SecurityException e)
		{
			resultCode = -13;
		}
		catch (Exception e)
		{
			resultCode = -10;
		}
		finally
		{
			// Runs on every path, so finished becomes true only after resultCode is set and the
			// connection is closed.
			closeConnection();
			finished = true;
		}
	}
}
