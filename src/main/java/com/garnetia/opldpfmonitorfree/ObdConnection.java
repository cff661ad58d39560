/*
 * Connects to an ELM327 adapter over TCP and pumps its replies into an ElmProtocol processor.
 * connect starts a ConnectThread that resolves the host, opens the socket and then starts a
 * StreamReader on a thread of its own. The StreamReader builds lines in the inherited byte buffer,
 * hands each finished line to the processor, and sends the processor's next command whenever the
 * adapter's '>' prompt arrives. The streamReader and processor fields are set on these background
 * threads and read by stop, which tears down the processor, the connect attempt and the reader in
 * that order before reporting state 0. Every failure path also reports state 0, then notifies code
 * 4 (connect failed), 3 (link lost) or 35 (unknown host).
 */
package com.garnetia.opldpfmonitorfree;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Manages ELM327 OBD link connection over a socket.
 */
public class ObdConnection extends ConnectionBase {

    public interface StateListener {
    }

    /**
     * The current connection attempt; connect replaces it and stop clears it.
     */
    private ConnectThread connectThread;

    private final Handler handler;
    /**
     * Holds the last value passed to setState; connect checks it for 2 to find an attempt that is
     * still pending.
     */
    private int state;
    /**
     * Assigned on the ConnectThread and read by stop, so a stop that runs before the socket is
     * open finds it null and skips it.
     */
    private StreamReader streamReader;
    /**
     * Created by StreamReader.run on the reader thread, so it stays null until a connection has
     * been made.
     */
    private ElmProtocol processor = null;

    public ObdConnection(Context context, Handler handler){
        super(context, handler);
        this.handler=handler;
        this.context=context;
    }

    /**
     * Sets the connection state and reports it to the handler
     */
    @Override
    public synchronized void setState(int state) {
        this.state = state;
        // Sends what=1 with arg1 set to the new state and arg2 set to -1.
        handler.obtainMessage(1,
                state, -1).sendToTarget();
    }

    /**
     * Attempt to connect to a device via socket
     * @param hostport IP:port string
     */
    @Override
    public synchronized void connect(String hostport) {
        //runs asynchronously
        if (state == 2 && connectThread!=null) {
            // Closing sets the old attempt's closed flag, so its failure is not reported over the
            // new attempt.
            connectThread.close();
            connectThread=null;
        }
        // The constructor parses hostport on the caller's thread, so a string with no port or a
        // non-numeric port throws here before the state changes.
        connectThread=new ConnectThread( hostport );
        connectThread.start();
        setState(2);
        this.notifyState( 2 );
    }


    @Override
    public synchronized void disconnect() {

    }

    @Override
    public void onData( String text ) {

    }

    @Override
    public synchronized void stop() {
        if (processor!=null){
            // The processor is stopped only when its frameRateTimer is set.
            if (processor.frameRateTimer!=null){
                processor.stop();
            }
        }
        if (connectThread!=null){
            connectThread.close();
            connectThread=null;
        }
        if(streamReader!=null){
            streamReader.close();
            streamReader=null;
        }
        this.setState(0);
    }

    @Override
    public void onConnectFailed(){
        setState(0);
        notifyState( 4 );
    }

    @Override
    public void onConnectionLost(){
        setState( 0 );
        notifyState( 3 );
    }

    public void onUnknownHost(){
        setState( 0 );
        notifyState( 35 );
    }

    /**
     * Thread that creates the OBD adaptor connection via socket
     */
    private class ConnectThread extends Thread {

        Socket socket = null;
        String host;
        int port;

        private StateListener listener = null;
        private boolean connecting = false;
        /** Set by close, so an attempt closed for a newer one or by stop reports no failure. */
        private volatile boolean closed = false;

        /**
         * @param hostport String host:port
         */
        public ConnectThread( String hostport) {
            // For example, "adapter:35000" gives host "adapter" and port 35000; a string with no
            // colon leaves parts[1] missing and throws.
            String[] parts = hostport.split(":");

            host = parts[0];
            port = Integer.parseInt( parts[1] );
        }

        public void close() {
            closed = true;
            try {
                // socket is still null if close runs before run has created it; the exception this
                // raises is swallowed.
                socket.close();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void run() {
            try {
                // Resolving first makes an unresolvable name raise UnknownHostException, which is
                // reported as code 35 rather than as a generic failure.
                InetAddress.getByName( host );

                socket = new Socket();
                // Waits at most 1000 ms; a timeout raises SocketTimeoutException and leads to
                // onConnectFailed.
                socket.connect(new InetSocketAddress(host, port), 1000);

                streamReader = new StreamReader(socket);
                new Thread(streamReader).start();
            } catch (SocketTimeoutException ex) {
                if (!closed) ObdConnection.this.onConnectFailed();
            } catch (UnknownHostException ex) {
                if (!closed) ObdConnection.this.onUnknownHost();
            } catch (Exception ex) {
                if (!closed) ObdConnection.this.onConnectFailed();
            }
        }
    }


    /**
     * Thread that does the actual reading of data from the ELM327 adapter.
     */
    class StreamReader implements Runnable {

        public final InputStream input;
        public final OutputStream output;
        private Socket socket;

        public StreamReader(Socket socket) {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // If either stream can't be obtained, the field stays null and the first read or write
            // throws.
            try{
                tmpIn=this.socket.getInputStream();
                tmpOut=this.socket.getOutputStream();
            }catch (Exception ex){}

            input = tmpIn;
            output = tmpOut;
        }

        public void close() {
            try{ socket.close(); }catch(IOException ignored){}
        }

        public void sendCommand(String command) {
            write(command.getBytes());
            // Every command is followed by the terminator so the adapter will run it.
            write(COMMAND_TERMINATOR); //send the ELM327 command terminator
        }

        public void write(byte[] buf) {
            // If the socket is not connected, code 4 is reported and nothing is written.
            if (this.socket.isConnected()) {
                try {
                    output.write(buf);
                } catch (IOException e) {
                    ObdConnection.this.onConnectionLost();
                }
            } else
                ObdConnection.this.notifyState(4);
        }

        @Override
        public void run() {
            processor = new ElmProtocol(handler, context, 0); //create the elm outbound command processor
            // The adapter answers the reset and then prompts with '>', and that prompt fetches the
            // first command from the processor.
            sendCommand("ATZ"); //do a reset

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    byte[] buffer = new byte[768];

                    int cnt = input.read(buffer);
                    if (cnt < 0) throw new IOException("link closed"); // the adapter closed the connection
                    if (cnt > 0) { //data is available in the stream
                        for (int x = 0; x < cnt; x++) {
                            // For the input "41 0C\r\n>", each character except CR goes into the
                            // buffer, LF passes "41 0C" to the processor, and '>' sends the next
                            // command.
                            if (buffer[x] == 62) { // >
                                //end of prompt
                                try {
                                    String command = processor.nextCommand();
                                    // An empty command sends nothing. Exceptions from the
                                    // processor here are dropped, so the read loop keeps running.
                                    if (command.length() > 0)
                                        sendCommand(command);
                                } catch (Exception e) {
                                }
                            } else if (buffer[x] == 10) {
                                // LF
                                if (ObdConnection.this.buffer.size() > 0) {
                                    //process the buffer (only if the buffer has data)
                                    processor.onResponse(ObdConnection.this.buffer);
                                    ObdConnection.this.buffer.clear();
                                }
                            } else {
                                // ignore carriage returns and null characters echoed by some adapters
                                if (!((buffer[x] == 13) | (buffer[x] == 0))) {
                                    ObdConnection.this.buffer.add(buffer[x]);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, end of stream included, reports the link lost, closes the
                    // socket and ends the loop.
                    ObdConnection.this.onConnectionLost(); // connection to ELM lost (could be disconnected)
                    close();
                    break;
                }
            }
        }
    }

}
