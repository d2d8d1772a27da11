package garvavo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;

import javax.swing.SwingUtilities;

/**
 * <p>Basic UDP proxy.  There are two core pipes each with their own thread: ClientToServerPipe and
 * ServerToClientPipe.  Only a single local client is relayed.</p>
 *
 * @see ClientToServerPipe
 * @see ServerToClientPipe
 */
public class Proxy {
    protected Runnable errorRunner = null;

    protected static boolean verbose = false;

    private Proxy self = this;
    protected volatile long lastClientPacket = 0;
    /** The proxy can transition to various states.  These constants assist in determining that.*/
    public static final int STATE_IDLE = 0;
    public static final int STATE_UNCONNECTED = 1;
    public static final int STATE_LOW_PING = 2;
    public static final int STATE_HIGH_PING = 3;
    public static final int STATE_MEDIUM_PING = 4;
    public static final int STATE_LONG_IDLE = 5;
    public static final int STATE_STOPPED = 6;

    protected volatile int proxyState = STATE_STOPPED;

    public synchronized Runnable errorTask(){
	return this.errorRunner;
    }

    public synchronized void errorTask(Runnable r){
	this.errorRunner = r;
    }

    public int proxyState(){
	return this.proxyState;
    }

    ClientToServerPipe client2server;
    ServerToClientPipe server2client;

    int bufferSize = 8192;

    /**
     * Constructor will initialize proxy with a default buffer size of 8192.
     */
    Proxy(){
    }

    Proxy(int bufferSize){
    this.bufferSize = bufferSize;
    }

    /**
     * These accessors dereference the pipes, so call them only after initPipes has created them.
     */
    public void serverDelay(long delay){
	server2client.delay(delay);
    }

    public long serverDelay(){
	return server2client.delay();
    }

    public void clientDelay(long delay){
	client2server.delay(delay);
    }

    public long clientDelay(){
	return client2server.delay();
    }

    public void serverDrop(long drop){
	server2client.drop(drop);
    }

    public long serverDrop(){
	return server2client.drop();
    }

    public void clientDrop(long drop){
	client2server.drop(drop);
    }

    public long clientDrop(){
	return client2server.drop();
    }

    public long clientCount(){
	return client2server.count();
    }

    public long serverCount(){
	return server2client.count();
    }

    public long clientSkipped(){
	return client2server.skipped();
    }

    public long serverSkipped(){
	return server2client.skipped();
    }

    private static void log(){
	if (Proxy.verbose) {
	    System.out.println();
	}
    }

    private static void log(String str){
	if (Proxy.verbose) {
	    System.out.println(str);
	}
    }

    private static void log(Exception e){
	if (Proxy.verbose) {
	    e.printStackTrace();
	}
    }


    /**
     * Initializes pipes with specified values.  Sets up datagram channels
     * then attaches them to ClientToServerPipe and ServerToClientPipe objects.
     */
    public boolean engage(int listenport, SocketAddress destsa){
	// Any failure, such as a bind error on listenport, yields false. The exception is printed only
	// when verbose.
	boolean good = false;

	try{
	    initPipes(listenport, destsa);
	    good = true;
	}catch(Exception e){
	    log(e);
	    good = false;
	}

	return good;
    }


    /**
     * Sets up the pipes.
     */
    protected void initPipes(int listenport, SocketAddress destsa) throws IOException{
	// Halts any earlier pipes first. Their threads stop when they next check the flag.
	disengage();

	log("Relaying to Server [ " + destsa + " ]");
	log("Listening on Port [ " + listenport + " ]");

	DatagramChannel client = DatagramChannel.open();
	DatagramChannel server = DatagramChannel.open();

	// Lets listenport be bound again soon after an earlier run released it.
	client.socket().setReuseAddress(true);
	server.socket().setReuseAddress(true);

	// Non-blocking: receive returns null when no datagram is waiting, so both loops poll rather
	// than park.
	client.configureBlocking(false);
	server.configureBlocking(false);

	// c2s must exist first, because s2c takes it to learn the client address.
	try {
	    client2server = new ClientToServerPipe(client, server, listenport, destsa);
	} catch (IOException e) {
	    // A failed bind or connect leaves both channels open, so they are closed here.
	    client.close();
	    server.close();
	    throw e;
	}
	server2client = new ServerToClientPipe(server, client, client2server);

	client2server.start();
	server2client.start();

	// Either pipe thread of this run sets STATE_STOPPED when it exits.
	this.proxyState = STATE_UNCONNECTED;
    }


    /**
     * Only requests a stop. Each thread finishes its current pass, and the c2s thread closes both
     * channels.
     */
    public void disengage(){
	if (client2server != null) {
	    client2server.halt();
	}

	if (server2client != null) {
	    server2client.halt();
	}
	this.proxyState = STATE_STOPPED;
    }

    /**
     * Base for the pipe threads: a halt flag plus per-pipe delay, drop and counters, all guarded
     * by the thread object's monitor.
     */
    private abstract class Haltable extends Thread{
	private boolean requestHalted = false;
	long delay = 0;
	long count = 0;
	long drop = 0;
	long skipped = 0;

	public Haltable(String tName){
	    super(tName);
	}

	public Haltable(){
	}

	public synchronized boolean halted(){
	    return requestHalted;
	}

	protected synchronized void halted(boolean b){
	    this.requestHalted = b;
	    // Wakes a wait for the client in clientSendAddress.
	    notifyAll();
	}

	public void halt(){
	    log(Thread.currentThread().getName() + " Halting: " + getName());
	    halted(true);
	}

	public synchronized void delay(long d){
	    delay = d;
	}

	public synchronized long delay(){
	    return delay;
	}

	public synchronized long count(){
	    return count;
	}

	public synchronized void increment(){
	    count++;
	}

	public synchronized void skip(){
	    skipped++;
	}

	public synchronized long skipped(){
	    return skipped;
	}

	public synchronized long drop(){
	    return drop;
	}

	public synchronized void drop(long d){
	    drop = d;
	}
    }


    class ClientToServerPipe extends Haltable {

	DatagramChannel proxy;
	DatagramChannel server;

	SocketAddress client = null;
	SocketAddress server_sa = null;
	ContainerQue que = null;
	ContainerQue que_pool = null;

	ClientToServerPipe(DatagramChannel ds, DatagramChannel serv, int listenport, SocketAddress destsa) throws IOException{
	    super("c2s_relay");
	    this.proxy = ds;
	    this.server = serv;

	    // The client side listens on listenport on all interfaces. The server side takes an
	    // ephemeral port and is connected to destsa, so its receive accepts only datagrams from
	    // that peer.
	    ds.socket().bind(new InetSocketAddress(listenport));
	    serv.socket().bind(null);
	    serv.socket().connect(destsa);

	    server_sa = destsa;

	    return;
	}//ctor

	/**
	 * Blocks until the first local client is known, or returns null once this pipe is halted.
	 * Interrupts don't end the wait.
	 */
	public synchronized SocketAddress clientSendAddress(){
	    while (client == null && !halted()) {
		try {
		    log("\twaiting on establish");
		    wait();
		} catch (InterruptedException e){
		    //don't care
		}

	    }
	    log("\twait over");

	    return client;
	}

	public synchronized SocketAddress serverListenAddress(){
	    while (client == null) {
		try {
		    log("\twaiting on establish");
		    wait();
		} catch (InterruptedException e){
		    //don't care
		}

		if (client != null) {
		    log("\testablish wait over.");
		}
	    }

	    return client;
	}

	/**
	 * The first local sender is kept for the rest of the run and later ones are ignored. A
	 * non-local sender stops the whole proxy and schedules errorRunner on the Swing event thread.
	 */
	private synchronized void established(SocketAddress sa){
	    if(client != null || sa == null){
		return;
	    }

	    //only clients on the local machine are accepted
	    if (isLocal(sa)) {
		client = sa;
		notifyAll();
		log("Connected Client: " + client);
	    } else {
	    if (Proxy.this.errorRunner != null) {
		SwingUtilities.invokeLater(Proxy.this.errorRunner);
	    }
	    Proxy.this.disengage();
		log("B.E.P. blocked client " + sa.toString());
	    }
	}

	private boolean isLocal(SocketAddress sa){
	    return sa != null && sa.toString().startsWith("/127.0.0.1:");
	}

	public void run(){
	    synchronized(this){
		client = null;
	    }

	    halted(false);
	    SocketAddress sa = null;
	    // que holds packets waiting for their delay, and que_pool holds empty buffers. Ten are
	    // preallocated, and more are created whenever the pool runs dry, for example while a long
	    // delay holds many packets.
	    que = new ContainerQue(null);

	    BufferProvider p = new BufferProvider(bufferSize);
	    this.que_pool = new ContainerQue(p);

	    for (int index = 0; index < 10; index++){
		que_pool.put(new BufferContainer(p.createBuffer(), 0));
	    }

	    long cur = 0;

	    while (halted() == false) {
		try {
		    cur = System.currentTimeMillis();
		    log("Checking for client data.");
		    {
			//grab
			BufferContainer bc = que_pool.get();
			//clear
			bc.buffer.clear();
			//recv
			sa = this.proxy.receive(bc.buffer);
			// receive truncates datagrams over bufferSize bytes. Non-local data is never forwarded;
			// established stops the proxy for it.
			if (sa != null && isLocal(sa)) {
			    log("Client Data Recieved.");

			    established(sa);
			    //rec
			    bc.buffer.flip();
			    //que
			    que.put(bc, cur);
			    increment();
			} else {
			    if (sa != null) {
				established(sa);
			    }
			    que_pool.put(bc);
			}//else return to que.
		    }

		    //send the client packet data.
		    long checkTime = delay();
		    // With delay 200, a packet stamped at 1000 leaves on the first pass where cur >= 1200.
		    BufferContainer bc = que.get(cur - checkTime);
		    if (bc != null) {//found one!
			long checkDrop = drop();
			// Drops by receive count at send time, not by packet index. With drop 4, a packet is
			// skipped whenever count is 4, 8, 12 and so on. A value of 0 or less disables
			// dropping.
			if (checkDrop > 0 && count() % checkDrop == 0) {
			    skip();
			} else {

			    log("Sending Server data.");
			    try {
				server.send(bc.buffer, this.server_sa);
			    } catch (PortUnreachableException e) {
				// An earlier datagram found nothing at destsa, e.g. the server isn't up yet;
				// this one is lost as UDP allows and the pipe goes on.
				log(e);
			    }
			}

			// Returned to the pool whether it was sent or skipped.
			que_pool.put(bc);
		    }//found one to send.
		}catch (IOException f) {//message failure
		    log(getName());
		    log(f);
		    // Any other send or receive error, including a closed channel after disengage,
		    // ends the pipe.
		    break;//break out of for loop
		}//exception handler
	    }//loop


	    // Ensures halted() reports true after an error exit too.
	    halted(true);

	    try {
		// This also closes the channels s2c uses, which ends its loop with an IOException.
		proxy.disconnect();
		server.disconnect();
		proxy.close();
		server.close();
	    } catch (IOException le) {
		log("Error closing channels.");
		log(le);
	    }

	    // A pipe of an earlier run leaves the state of the current one alone.
	    if (Proxy.this.client2server == this) {
		Proxy.this.proxyState = Proxy.STATE_STOPPED;
	    }
	    return;
	}
    }//client data relay class

    /**
     * Server to Client pipe (class) which both receives and pipes data.
     */
    class ServerToClientPipe extends Haltable {

	DatagramChannel proxy;
	DatagramChannel client;

	ClientToServerPipe c2s;
	SocketAddress client_sa = null;
	ContainerQue que = null;
	ContainerQue que_pool = null;

	/**
	 * Reads from the channel connected to destsa and sends on the listening channel to the client
	 * that c2s reports.
	 */
	ServerToClientPipe(DatagramChannel ds, DatagramChannel cl, ClientToServerPipe orig)
	{
	    super("s2c_pipe");
	    this.proxy = ds;
	    this.client = cl;
	    this.c2s = orig;

	    return;
	}//ctor

	public void run(){
	    halted(false);
	    log("Server2Client Starting!");
	    SocketAddress sa = null;
	    que = new ContainerQue(null);

	    BufferProvider p = new BufferProvider(bufferSize);
	    this.que_pool = new ContainerQue(p);

	    for (int index = 0; index < 10; index++){
		que_pool.put(new BufferContainer(p.createBuffer(), 0));
	    }

	    long cur = 0;

	    try {
		// Blocks until c2s sees a local client, so server data isn't read before that, or until
		// c2s is halted.
		this.client_sa = c2s.clientSendAddress();
		log("\tConnecting Server to " + client_sa);

		while (halted() == false) {
		    cur = System.currentTimeMillis();

		    BufferContainer bc = que_pool.get();
		    bc.buffer.clear();

		    log("\tAwaiting Server Data");
		    // Connected channel: only datagrams from destsa arrive here, and any over bufferSize
		    // bytes are truncated.
		    try {
			sa = this.proxy.receive(bc.buffer);
		    } catch (PortUnreachableException e) {
			// An earlier datagram found nothing at destsa, e.g. the server isn't up yet.
			sa = null;
		    }
		    if (sa != null) {
			log("\tServer Data Received.");

			//rec
			bc.buffer.flip();
			//que
			que.put(bc, cur);
			increment();
		    } else {
			que_pool.put(bc);
		    }//else return to que.

		    //send the server packet data.
		    long checkTime = delay();
		    bc = que.get(cur - checkTime);
		    if (bc != null) {//found one!
			long checkDrop = drop();
			if (checkDrop > 0 && count() % checkDrop == 0) {
			    skip();
			} else {
			    log("Sending Server data.");
			    client.send(bc.buffer, this.client_sa);
			}

			que_pool.put(bc);
		    }//found one to send.
		}//loop
	    }catch (IOException f) {//message failure
		log(getName());
		log(f);
	    }//exception handler

	    this.halted(true);

	    if (Proxy.this.server2client == this) {
		Proxy.this.proxyState = Proxy.STATE_STOPPED;
	    }
	    return;
	}
    }//Server data relay class
}//class
