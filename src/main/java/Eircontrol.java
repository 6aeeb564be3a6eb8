import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Eircontrol extends Applet implements Runnable,MouseListener,MouseMotionListener{
    Thread runner;
    private static final long serialVersionUID = 9L;

    private BufferedImage liimage,limage,rimage,bimage;
    private BufferedImage[] timage=new BufferedImage[2];
    private Image Buffer = null;

    private int[] messageWidth = new int[2];
    private Graphics gBuffer;
    private int[] x=new int[2];
    boolean moveRight = true;
    private Vector<String> v =new Vector<String>();  


    private String oldtext="";
    private int volx=500,voly=-8;
    private int wait=200,start=20,offset=50;
    private int vollume=0,tempvollume=0;
    private int servercontroll=0;

    private double factor=0;
    private int min=0;

    private Socket statusserver=null;
    private Socket cmdserver=null;

    private Status status=null;
    private Cmd cmd=null; 

    private int stop;
    public boolean scrolloff=false;

    //Initialization of the applet
    public void init() {

        stop=1; //Status for the application (1 running, 0 terminated)
        x[0] = 0;

        addMouseListener(this);
        addMouseMotionListener(this);
    }

    //Startet the applet
    public void start() {
        Buffer = createImage(640, 20);
        gBuffer = Buffer.getGraphics();
        rightMask(); //effect for right side of the title
        leftMask(); //effect for left side of the title
        buttonimg(); //button grafic
        lineimg(); //background line of the gain slider

        URL url=getDocumentBase();
        String host=url.getHost();


        // run and the worker loops treat any nonzero stop as running. It is set before the threads
        // start, so that after stop() a new thread does not see 0 and end at once.
        stop=2;

        // Threads that ended at stop() are started again.
        if(status==null || !status.isAlive()){
            status=new Status(host,2008); //start Status class via new thread for getting status information from the eircontrol server
            status.start();
        }

        if(cmd==null || !cmd.isAlive()){
            cmd=new Cmd(host,2009); //start Cmd class via new thread for sending commands to the eircontrol server
            cmd.start();
        }

        if(runner == null || !runner.isAlive()){     
            runner = new Thread(this); //start thread for animation
            runner.start();
        }
    }

    //Stops the applet
    public void stop() {
        // Closing the sockets unblocks the reader threads, which then see stop == 0 and leave
        // their loops.
        stop=0;

        if(statusserver!=null){
            try {
                statusserver.close();
            } catch (IOException e) {} //close the status server      
        }
        if(cmdserver!=null){
            try {
                cmdserver.close();
            } catch (IOException e) {} //close the cmd server
        }
    }

    //Destroyes the applet
    public void destroy() {
        stop=0;

        if(statusserver!=null){
            try {
                statusserver.close();
            } catch (IOException e) {} //close the status server      
        }

        if(cmdserver!=null){
            try {
                cmdserver.close();
            } catch (IOException e) {} //close the cmd server
        }
    }

    //Getting the color from the software and make it to a color for Java
    public Color getcolor(String strcolor){
        return getcolor(strcolor,255);
    }

    public Color getcolor(String strcolor,int alpha){
        String color=getParameter(strcolor);
        int r=0,g=0,b=0;

        if(color!=null){
        // Expects a parameter like "#RRGGBB", and the first character is skipped. A missing
        // parameter gives black, and a shorter or non-hex value throws.
        r = Integer.parseInt(color.substring(1,3),16);
        g = Integer.parseInt(color.substring(3,5),16);
        b = Integer.parseInt(color.substring(5,7),16);
        }

        return new Color(r,g,b,alpha);
    }

    private void rightMask(){
        rimage=new BufferedImage(50,20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D  g2d = rimage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle2D rect = new Rectangle2D.Double(0, 0,50, 20);
        // Drawn at x=300, this fades the title into the background between 330 and 350. Beyond
        // that, the fill in run covers everything from 350.
        GradientPaint gp = new GradientPaint(30.0f, 0.0f, getcolor("bgcolor",0),
                50.0f, .0f, getcolor("bgcolor",255), false); //effect for end of title
        g2d.setPaint(gp);
        g2d.fill(rect);
        g2d.dispose();
    }

    private void lineimg(){
        liimage=new BufferedImage(110,3, BufferedImage.TYPE_INT_ARGB);
        Graphics2D  g2d = liimage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        GradientPaint gp = new GradientPaint(0, 0, getcolor("VolLineColor1"), 0, 3,
                getcolor("VolLineColor2"), false); //Colors for a linear gradient to make a line grafic
        g2d.setPaint(gp);
        g2d.setStroke(new BasicStroke (20.0f,
                        BasicStroke.CAP_SQUARE,
                        BasicStroke.JOIN_MITER));

        g2d.drawLine(5, 0, 105, 3); //Line for background of the gain slyder
        g2d.dispose();
    }

    private void buttonimg(){
        bimage=new BufferedImage(10,10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D  g2d = bimage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Ellipse2D kreis = new Ellipse2D.Double(0, 0, 10, 10);
        GradientPaint gp = new GradientPaint(0, 0, getcolor("VolColor1"), 0, 5,
                getcolor("VolColor2"), true);
        g2d.setPaint(gp);
        g2d.fill(kreis); //To make a circle as button for the gain control
        g2d.dispose();
    }

    private void leftMask(){
        limage=new BufferedImage(500,20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D  g2d = limage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle2D rect = new Rectangle2D.Double(0, 0,50, 20);
        // Opaque at 2, transparent from 20, fading the title in on the left. Only the first 50 px
        // of the 500 px image are painted.
        GradientPaint gp = new GradientPaint(2.0f, 0.0f, getcolor("bgcolor",255),
                20.0f, .0f, getcolor("bgcolor",0), false);
        g2d.setPaint(gp);
        g2d.fill(rect);
        g2d.dispose();
    }

    private void textImages(int pos) {
        //Manage the title information  and make it to an image for scrolling aniamtion too

        String text=oldtext;
        // Queued titles equal to the one just shown are dropped, so a repeated status update does
        // not scroll the same text again.
        Enumeration<String> el=v.elements();
        while (el.hasMoreElements())
        {
            String queued = el.nextElement();

            if (queued.equalsIgnoreCase(text))
            {
                v.remove(queued);
            }
        }
        // This drains the queue and leaves text as the newest title. If nothing was queued, text
        // stays oldtext.
        while(!v.isEmpty()){
            text=v.firstElement();
            v.remove(v.firstElement());
        }

        oldtext=text;

        if(pos==0){
            // The refilled slot starts behind the other slot's text, its pause and offset, so the
            // two titles follow each other instead of overlapping.
            x[0]=messageWidth[1]+x[1]+wait+start+offset;
        }else{
            x[1]=messageWidth[0]+x[0]+wait+start+offset;
        }



        // Titles wider than 2000 px are clipped.
        timage[pos]=new BufferedImage(2000,20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D  g2d = timage[pos].createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Font myFont = new Font ("Arial", Font.PLAIN, 18);
        FontMetrics metrics = getFontMetrics(myFont);

        messageWidth[pos] = metrics.stringWidth(text); //width of string to decide with text should drawd again


        //Make the information to an image
        System.out.println("test="+text);
        g2d.setFont (myFont);
        g2d.setColor (getcolor("fontcolor"));
        g2d.drawString (text, 0, 17);
        g2d.dispose();  



    }

    //Here starts the animation for title scrolling and gain slider
    public void run() {
        while(stop!=0){
            try{
                Thread.sleep(15);
            }catch (Exception e) {};
            if(stop==0) break;




            gBuffer.setColor(getcolor("bgcolor")); //Background of the applet
            gBuffer.fillRect(0, 0, 640, 20);

            for(int i=0;i<=1;i++){ //start animation for both title information
                // Each frame moves both titles 1 px left. While x runs from start down to -wait,
                // the text is held at start, which is 220 frames of pause with the defaults.
                x[i]--;
                if (x[i] < -wait)
                {   
                    gBuffer.drawImage (timage[i], x[i]+wait+start, 0, this);
                }else if(x[i]>=start){
                    gBuffer.drawImage (timage[i], x[i], 0, this);
                }else{
                    gBuffer.drawImage (timage[i], start, 0, this);
                }

                //Here will start the new infromation after animation of one information

                if(x[i]<((messageWidth[i]+wait+start))*-1){
                    synchronized(v){ textImages(i); } //so does the status thread, in getxml
                }
            }
            //End of title animation

            gBuffer.drawImage(limage, 0, 0, this); //Draw left mask 
            gBuffer.drawImage(rimage, 300, 0, this); //Draw right mask

            gBuffer.setColor(getcolor("bgcolor"));
            gBuffer.fillRect(350, 0, 640, 20);

            gBuffer.drawImage(liimage,volx,voly,this); //Draw background of the gain slider
            // vollume is 0..100 along the line, and -5 centres the 10 px button on it.
            gBuffer.drawImage(bimage,volx+vollume-5,voly-4,this); //Draw gain button

            // stop may change from another thread during a frame.
            if(stop==0) return;
            repaint();
            if(stop==0) return;
        }
    }

    public void update(Graphics g){
        paint(g);
    }


    // Paint image
    public void paint(Graphics g){
        g.drawImage(Buffer, 0, 0, this); 
    }

    class Status extends Thread {
        private String ip;
        private int port;
        private byte[] array = new byte[1024];

        public Status(String ip,int port){
            this.ip=ip;
            this.port=port;
        }

        public void run() {
            int error=0;
            while (true)
            {
                error++;
                try
                {
                    if(statusserver==null){
                        statusserver=new Socket(ip,port);   

                        // A read timeout is an IOException, so a silent server is dropped and
                        // reconnected after 500 ms.
                        statusserver.setSoTimeout(2000);
                    }

                    InputStream input=statusserver.getInputStream();

                    do
                    {
                        // voly starts at -8, which draws the slider above the 20 px buffer and so
                        // hides it until the status socket delivers data.
                        voly=8;

                        // At end of stream the read returns -1 and the loop is left, so the socket
                        // is closed and reconnected. Only reads of more than one byte are parsed.
                        int count=input.read(array);
                        if(count<0) break;
                        String content = new String(array,0,count);
                        if(count>1){
                            synchronized(v){ getxml(content); } //the animation thread refills slots too
                        }

                    } while(stop!=0);

                } catch (UnknownHostException e) {

                } catch (IOException e) {
                }

                if(statusserver!=null){
                    try{
                        statusserver.close();   
                    }catch (IOException e) {

                    }
                    statusserver=null; //reconnect on the next attempt
                }

                if(stop==0){
                    break;
                }

                try{
                    Thread.sleep(500); 
                }catch (InterruptedException e) {

                }
            }

        }

        private void getxml(String content){
            String tag;
            if(content.startsWith("<radioinfo>")){
                // Each match is '<' plus everything up to '>', so tag holds the name and
                // attributes without brackets.
                Pattern p1=Pattern.compile("[<][^>]+");
                Matcher m1=p1.matcher(content);
                while(m1.find()){
                    tag=content.substring(m1.start()+1,m1.end());

                    if(tag.startsWith("title ")){
                        // While connecting, both slots get the same text and their positions are
                        // reset, and scrolloff marks that the next real title should replace a
                        // slot at once.
                        if(xmlvalue("value",tag).indexOf("Connecting...")==0){
                            scrolloff=true;
                            v.removeAllElements();
                            v.add(xmlvalue("value",tag));
                            textImages(0);
                            v.add(xmlvalue("value",tag));
                            textImages(1);
                            x[0]=0;
                            x[1]=messageWidth[0]+x[0]+wait+start+offset;
                        }else if(xmlvalue("value",tag).indexOf("Internet Radio")==17){
                        }else{
                            if(scrolloff){
                                // If slot 0 has already reached its pause, slot 1 is the one still
                                // waiting, so it gets the first real title. Otherwise slot 0 is
                                // replaced.
                                if(x[0]<=0){
                                    v.removeAllElements();
                                    v.add(xmlvalue("value",tag));
                                    textImages(1);
                                }else{
                                    v.removeAllElements();
                                    v.add(xmlvalue("value",tag));
                                    textImages(0);
                                }
                                scrolloff=false;
                            }
                            // Later titles are only queued. textImages picks the newest when a
                            // slot needs refilling.
                            v.add(xmlvalue("value",tag));
                        }
                    }
                    if(tag.startsWith("gain ")){
                        int value=Integer.valueOf(xmlvalue("value",tag));
                        min =Integer.valueOf(xmlvalue("min",tag));
                        int max=Integer.valueOf(xmlvalue("max",tag));

                        double nmax=max-min;
                        double nvalue=value-min;

                        // Percent of the slider per server unit. With min -60 and max 0, factor ≈
                        // 1.667, and a value of -30 gives position 50.
                        factor=100/nmax;



                        double pos=(int)(nvalue*factor);

                        // Maps the linear 0..100 position onto an exponential 0..100 slider
                        // offset. Position 100 gives expm1(4.616) ≈ 100.1, so 100, and position 50
                        // gives about 9.05, so 9.
                        vollume=(int) Math.round(Math.expm1(pos*0.04616)); 


                    }
                }


            }
        }

        private String xmlvalue(String search,String content){
            Pattern p2=Pattern.compile(search+"=\"[^\"]*");
            Matcher m2=p2.matcher(content);
            if(m2.find()){
                // The +2 skips the '=' and the opening quote. An empty value gives "", and a
                // missing attribute gives null.
                return content.substring(m2.start()+search.length()+2,m2.end());
            }else{
                return null;
            }
        }

    }

    public void mouseClicked(MouseEvent e)
    {

    }

    public void mouseEntered(MouseEvent e)
    {

    }


    public void mouseExited(MouseEvent e)
    { 

    }

    public void mousePressed(MouseEvent e)
    {
        int x=e.getX()-(volx+vollume);
        int y=e.getY()-voly;
        // Hit box spans 30 px each way around the button so it can be grabbed easily.
        if((x <= 20) & (x >= -10) & (y <= 20) & (y >= -10)){
            servercontroll=1;
            tempvollume=vollume;
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        servercontroll=0;
    }
    public void mouseDragged(MouseEvent e)
    { 
        if(servercontroll==1){
            int x=e.getX()-(volx);
            if(x>100) x=100;
            if(x<0) x=0;
            // Only tempvollume follows the drag. vollume changes when the server reports the new
            // gain back.
            tempvollume=x;
        }   
    }

    public void mouseMoved(MouseEvent e)
    {


    }

    class Cmd extends Thread {
        private String ip;
        private int port;

        public Cmd(String ip,int port){
            this.ip=ip;
            this.port=port;
        }

        public void run() {

            while (true)
            {
                // Commands are sent only while the button is held, every 100 ms, and the
                // connection is closed on release.
                if(servercontroll==1){
                    try{
                        if(cmdserver==null){
                            cmdserver=new Socket(ip,port);
                            cmdserver.setSoTimeout(1000);
                        }

                        BufferedWriter out=new BufferedWriter(new OutputStreamWriter(cmdserver.getOutputStream()));

                        do{
                            // log10(x)*50 roughly inverts the exponential mapping in getxml, and
                            // dividing by factor and adding min goes back to server units. With
                            // min 0 and max 200, factor is 0.5, so a slider value of 100 gives
                            // 100/0.5 = 200.
                            double pos=(int)Math.round(Math.log10(tempvollume)*50);
                            int sendvol=(int)Math.round(pos/factor+min);
                            // Each command is terminated with a NUL character.
                            out.write("<radiocontrol><cmd value=\""+sendvol+"\" name=\"gain\"></cmd></radiocontrol>\0");
                            out.flush();

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {} 
                        }while(servercontroll==1  & stop!=0);
                        cmdserver.close();  
                        cmdserver=null;
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if(cmdserver!=null){
                            try{
                                cmdserver.close();
                            }catch (IOException e2) {}
                            cmdserver=null; //reconnect on the next attempt
                        }
                    }

                }

                if(stop==0){
                    break;
                }

                try{
                    Thread.sleep(200); 
                }catch (InterruptedException e) {

                }
            }


        }
    }

}
