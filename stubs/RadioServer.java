// Stand-in for the radio's control server, which cannot be had here: it speaks the applet's
// protocol on loopback. Status on port 2008, gain commands on port 2009. Each line typed on
// standard input becomes the current title. Run with: java stubs/RadioServer.java
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RadioServer {
    static final int MIN=-60, MAX=0;
    static volatile int gain=-30;
    static volatile String title="Connecting...";
    static final List<OutputStream> clients=new CopyOnWriteArrayList<OutputStream>();

    public static void main(String[] args) throws Exception {
        InetAddress loopback=InetAddress.getLoopbackAddress();
        ServerSocket status=new ServerSocket(2008,50,loopback);
        ServerSocket cmd=new ServerSocket(2009,50,loopback);
        System.out.println("Status on 2008, commands on 2009; type a title and Enter.");

        new Thread(() -> {
            while(true){
                try{
                    OutputStream out=status.accept().getOutputStream();
                    clients.add(out);
                    send(out);
                }catch (IOException e) {}
            }
        }).start();

        new Thread(() -> {
            while(true){
                try{
                    Socket client=cmd.accept();
                    new Thread(() -> commands(client)).start();
                }catch (IOException e) {}
            }
        }).start();

        // The applet drops a status connection that is silent for 2 s.
        new Thread(() -> {
            while(true){
                try{
                    Thread.sleep(1000);
                }catch (InterruptedException e) {}
                sendAll();
            }
        }).start();

        BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
        String line;
        while((line=in.readLine())!=null){
            title=line;
            sendAll();
        }
    }

    static void sendAll(){
        for(OutputStream out : clients){
            send(out);
        }
    }

    static void send(OutputStream out){
        String message="<radioinfo><title value=\""+title+"\"></title><gain value=\""+gain
                +"\" min=\""+MIN+"\" max=\""+MAX+"\"></gain></radioinfo>\0";
        try{
            synchronized(out){
                out.write(message.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }catch (IOException e) {
            clients.remove(out); //the client went away
        }
    }

    // Reads NUL-terminated <radiocontrol> commands until the applet closes the connection.
    static void commands(Socket client){
        Pattern value=Pattern.compile("<cmd value=\"(-?\\d+)\" name=\"gain\">");
        try(InputStream in=client.getInputStream()){
            ByteArrayOutputStream command=new ByteArrayOutputStream();
            int b;
            while((b=in.read())!=-1){
                if(b!=0){
                    command.write(b);
                    continue;
                }
                Matcher m=value.matcher(command.toString(StandardCharsets.UTF_8));
                command.reset();
                if(m.find()){
                    gain=Math.max(MIN,Math.min(MAX,Integer.parseInt(m.group(1))));
                    System.out.println("gain "+gain);
                    sendAll();
                }
            }
        }catch (IOException e) {}
    }
}
