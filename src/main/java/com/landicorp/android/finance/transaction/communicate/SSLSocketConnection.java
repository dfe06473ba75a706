/*
 * Opens SSL sockets in place of the plain sockets of the parent connection and exchanges messages
 * framed by a two-byte big-endian length. The SSL context comes from certificate files described
 * by a CertInfo when one was given, or else from a trust certificate stream passed to the
 * constructor. getSSLContext chooses the source, builds key and trust managers through overridable
 * getters, and returns null on any failure, which createSocket turns into an IOException. A stream
 * can be read only once, so the context built from it is kept in trustKeyContext and the stream
 * reference is dropped. receive reads the length and then the body through readFixLenData, which
 * polls the stream and enforces the configured timeout.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.text.TextUtils;
import android.util.Log;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.util.ByteArrayBuffer;

public class SSLSocketConnection extends SocketConnection {

	private static final String TAG = "SSLConnection";
	/**
	 * 指定安全协议
	 * 可供选用的有SSL和TLS
	 */
	private static final String CLIENT_AGREEMENT = "SSL";
	private static final String CLIENT_KEY_MANAGER = "";
	private static final String CLIENT_TRUST_MANAGER = "";
	
	/**
	 * Trust certificate stream from the second constructor. The first getSSLContext call consumes
	 * and closes it and sets this field to null, so later calls reuse trustKeyContext.
	 */
	private InputStream trustKeyStream;
	private String trustKeyPwd;
	/** 由信任证书流构造的上下文，流只能读取一次 */
	private SSLContext trustKeyContext;
	
	/**
	 * 当需要将路径切换为文件的放置路径时，可以将此变量设置
	 */
	private CertInfo mcertInfo;

	/**
	 * With a CertInfo, every call to getSSLContext reopens its files and builds a new context. The
	 * stream fields stay null.
	 */
	public SSLSocketConnection(SyncedSettings syncedSettings,CertInfo vCertInfo) {
		super(syncedSettings);
		mcertInfo=vCertInfo;
		
	}

	/**
	 * The stream is read once, lazily, when the first socket is created, and is closed by the
	 * context builder whether or not that succeeds.
	 */
	public SSLSocketConnection(SyncedSettings syncedSettings,InputStream trustKeyStream,String trustKeyPwd) {
		super(syncedSettings);
		this.trustKeyStream=trustKeyStream;
		this.trustKeyPwd=trustKeyPwd;
	}
	
	/**
	 * Returns an unconnected socket, which the parent connect loop binds and connects. The timeout
	 * setting is in seconds, so it is multiplied by 1000 for the read timeout.
	 */
	@Override
	protected Socket createSocket() throws IOException {
		SSLContext context=getSSLContext();
		if(context==null){
			throw new IOException("公钥证书加载失败");
		}
		SocketFactory socketFactory=context.getSocketFactory();
		SSLSocket sslSocket=(SSLSocket) socketFactory.createSocket();
		
		sslSocket.setSoTimeout(getTimeout()*1000);
		
		return sslSocket;
	}

	/**
	 * Unlike the no-argument version, the factory opens the connection at once, outside the
	 * parent's failover and abort handling.
	 */
	protected Socket createSocket(String Ip, int port) throws IOException, CommunicateTimeoutException, CommunicateInterruptException {
		SSLContext context=getSSLContext();
		if(context==null){
			throw new IOException("公钥证书加载失败");
		}
		SocketFactory socketFactory=context.getSocketFactory();
		SSLSocket sslSocket=(SSLSocket) socketFactory.createSocket(Ip,port);
		
		sslSocket.setSoTimeout(getTimeout()*1000);
		
		return sslSocket;
	}

	@Override
	public void send(byte[] data) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {
		// Once this passes, abort() has no effect until the next connect.
		checkAbortedAndDisabledAbort();
		// The frame is a 2-byte big-endian length, then the data, as receive reads it.
		getSocket().getOutputStream().write(BytesUtil.merage(new byte[][]{
				{(byte) (data.length >> 8), (byte) data.length}, data}));
	}

	@Override
	public byte[] receive() throws IOException, CommunicateTimeoutException,
			CommunicateInterruptException {
		// The two reads share one timeout value, but each starts its own clock, so a full receive
		// can take up to twice the timeout.
		InputStream in =getSocket().getInputStream();
		Log.d(TAG, "start read");
		/**
		 * 第一次读取两个字节，也就是长度
		 */
		byte [] bufferLen = readFixLenData(2, in, getTimeout()*1000);
		// The masks undo Java's sign extension of bytes. For example, 0x01 0x2C gives 300, and
		// 0x81 0x00 gives 0x8100 (33024), not a negative number.
		int total = ((bufferLen[0] << 8) & 0xFF00) | (bufferLen[1] & 0x00FF);
		Log.d(TAG, "read len=["+total+"]");
		/**
		 * 第二次读取具体长度的报文
		 */
		if(total > 0) {
			// A length of zero falls through to the plain IOException below and no body is read.
			byte[] buffer=readFixLenData(total,in,getTimeout()*1000);
			return buffer;
		}
		//长度不大于0时，认定错误
		throw new IOException();
	}
	
	/**
	 * Collects exactly fixLen bytes or throws. Each pass sleeps 100 ms and then reads at most the
	 * bytes still missing, so a read never returns more than count. For fixLen 300, a read of 120
	 * leaves count at 180, and a following read of 180 ends the loop. A read returning -1 at end
	 * of stream is not counted, so the loop keeps polling until the timeout.
	 */
	protected byte[] readFixLenData(int fixLen,InputStream in,int timeoutmills) throws IOException,CommunicateTimeoutException, CommunicateInterruptException{
		ByteArrayBuffer recvData = new ByteArrayBuffer(fixLen);
		byte[]mybuffer = new byte[fixLen];
		int count,rdLen=0;
		long beginTime=System.currentTimeMillis();
		count=fixLen;
		//采用循环接收的方式
		while(count > 0) {
			// The deadline is checked only before each read. A blocking read is also bounded by
			// the socket's SO_TIMEOUT, which raises a socket timeout (an IOException) instead of
			// this exception.
			if(isTimeout(beginTime,timeoutmills)) {
				throw new CommunicateTimeoutException("数据接收超时",false);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			rdLen= in.read(mybuffer, 0,count);
			if(rdLen>0){
				/**
				 * 本次读取操作所取得数据，已经够了
				 */
				if(count<=rdLen){
					recvData.append(mybuffer, 0, count);
					count=0;
				}else{
					/**
					 * 本次读取操作过后，还是缺少对应的数据
					 */
					recvData.append(mybuffer, 0, rdLen);
					count-=rdLen;
				}
			}
		}
		return recvData.toByteArray();
	}
	
	/**
	 * 返回消息上下文
	 * 判定用哪个证书方式
	 * 进行SSL连接通信
	 * 如果返回null表示无法进行通信
	 * @return SSL上下文，无法构造时为null
	 */
	protected SSLContext getSSLContext(){
		//这里判定进行通信的方式，通过证书或者直接证书数据
		if(mcertInfo!=null){
			// This path takes precedence over the stream, even when a stream was also supplied.
			return getSSLContext(mcertInfo);
		}
		if(trustKeyStream!=null){
			// Nulling the field makes the build happen once. If it failed, trustKeyContext stays
			// null and every later call returns null without retrying.
			trustKeyContext=getSSLContext(null,null,trustKeyStream, trustKeyPwd);
			trustKeyStream=null;
		}
		return trustKeyContext;
	}
	
	/**
	 * 构造SSLContext
	 * 消息上下文交换协议可以通过TLS进行交换
	 * 可供选用的有SSL和TLS，也可以进行扩展
	 * @return SSL上下文，构造失败时为null
	 */
	protected SSLContext getSSLContext(InputStream clientKeyStream,String clientKeyPwd,
			InputStream trustKeyStream,String trustKeyPwd){
		
		// Remains null, and null is returned, if any step below throws one of the caught
		// exceptions.
		SSLContext context = null;
		TrustManagerFactory tmf;
		KeyManagerFactory keyManager = null;
		KeyStore kks =null ;
		KeyStore tks = null;
		
		try{
			
			//选择指定的安全协议
			context = SSLContext.getInstance(getProtocol());
			
			//初始化信任证书集合列表
			tmf = TrustManagerFactory
					.getInstance(getTrustManagerAlgorithm());
			kks = KeyStore.getInstance(getKeyStoreType());
			tks = KeyStore.getInstance(getKeyStoreType());
			// Without a client key stream no key managers are created, so the context is
			// initialised with null key managers and presents no client certificate.
			if(clientKeyStream!=null){
				keyManager = KeyManagerFactory
						.getInstance(getClientManagerAlgorithm());

				// A null password is passed through as a null char array to both the load and the
				// key manager init.
				kks.load(clientKeyStream, clientKeyPwd==null?null:clientKeyPwd.toCharArray());
				keyManager.init(kks, clientKeyPwd==null?null:clientKeyPwd.toCharArray());
			}
			// Replaces the empty store created above with one holding only the single trusted
			// certificate read from the stream.
			tks = getTrustKeyStore(trustKeyStream,trustKeyPwd);
			tmf.init(tks);
			// The null third argument lets the SSLContext use its default source of randomness.
			context.init(keyManager == null?null:keyManager.getKeyManagers(),
					tmf.getTrustManagers(), null);
		}catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			return null;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return null;
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}finally{
			// Both streams are closed after success or failure, so callers must not read them
			// again. A close failure is only printed and does not change the returned context.
			try {
				System.out.println("=====close keyStream");
				if(clientKeyStream!=null){
					clientKeyStream.close();
					clientKeyStream = null;
				}
				if(trustKeyStream != null){
					trustKeyStream.close();
					trustKeyStream = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return context;
		}
	
	
	/**
	 * Paths that are null or empty give null streams. A CA path naming a missing file returns null
	 * before anything is opened.
	 */
	protected SSLContext getSSLContext(CertInfo certInfo){
		
		InputStream clientFileInputStream=null;
		
		if(certInfo.getCAFilePath()!=null && !fileIsExists(certInfo.getCAFilePath())){
			return null;
		}
		
		try {
			// If the trust file open below fails, the client stream opened here is not passed on
			// and so is not closed by the builder's finally block.
			clientFileInputStream=TextUtils.isEmpty(certInfo.getClientCertPath())?null:(new FileInputStream(certInfo.getClientCertPath()));
			InputStream trustFileInputStream=TextUtils.isEmpty(certInfo.getCAFilePath())?null:(new FileInputStream(certInfo.getCAFilePath()));
			return getSSLContext(clientFileInputStream,certInfo.getClientKey(),
					trustFileInputStream,certInfo.getCAPassword());
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		} 
	}
	
	@Override
	protected InetSocketAddress getInetSocketAddress(String Ip,int port) throws UnknownHostException{
		String[] ips = Ip.split("\\.");
		byte[] ipBuf = new byte[4];
		for (int i = 0; i < 4; ++i) {
			ipBuf[i] = (byte) (Integer.parseInt(ips[i]) & 0xFF);
		}
		InetAddress address = InetAddress.getByAddress("", ipBuf);
		return new InetSocketAddress(address,port);
	}
	/**
	 * 得到信任证书的信任库
	 * 
	 * @return null 如果无法获得证书库
	 */
	protected KeyStore getTrustKeyStore(InputStream trustFile,String trustKeyPwd) {

		// 信任证书名称
		String certName = "FinanceCA";
		// 获得证书库
		KeyStore keyStore = null;

		try {
			// The store must be loaded, here as an empty store, before setEntry may be called on
			// it.
			keyStore = KeyStore.getInstance(getKeyStoreType());
			keyStore.load(null, null);// 这里必须加载
			// 证书工厂
			CertificateFactory certFactory = CertificateFactory.getInstance("");
			// 获取证书
			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(trustFile);
			
			// 添加证书到库
			keyStore.setEntry(certName, new KeyStore.TrustedCertificateEntry(
					cert), trustKeyPwd == null?null:new KeyStore.PasswordProtection(trustKeyPwd.toCharArray()));
		}catch (CertificateException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
		// Every exception is only printed. The caller gets null if the store could not be created,
		// or an empty store if the certificate could not be read, and tmf.init then works with
		// that.
		return keyStore;
	}

	/**
	 * Protocol and algorithm names come from these overridable methods, so a subclass can change
	 * them without changing the context builder.
	 */
	protected String getProtocol() {
		return CLIENT_AGREEMENT;
	}

	protected String getKeyStoreType() {
		return KeyStore.getDefaultType();
	}

	protected String getTrustManagerAlgorithm() {
		return CLIENT_TRUST_MANAGER;
	}

	protected String getClientManagerAlgorithm() {
		return CLIENT_KEY_MANAGER;
	}
	
	
	
	/**
	 * Returns false both for a path that does not exist and for any exception raised while
	 * checking, including a null path.
	 */
	public boolean fileIsExists(String strFile)
	{
	    try
	    {
	        File f=new File(strFile);
	        if(f.exists())
	        {
	            return true;
	        }
	        else
	        {
	            return false;
	        }
	
	    }
	    catch (Exception e)
	    {
	        return false;
	    }
	
	}

	
}
