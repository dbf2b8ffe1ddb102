/*
 * Servlet entry point for requests from external payment systems: init loads the shared setup and
 * starts MPSPaymentManager, and every GET or POST is handled by doPost. doPost takes a pooled
 * connection, copies Basic credentials into request attributes, and resolves the module id and
 * system id from the path or the mid parameter. It then hands the request to
 * MPSPaymentManager.processRequest, which returns the raw response bytes and reports the matched
 * system through an AtomicReference. A RequestProcessException becomes a 401 challenge or a
 * plain-text body, any other failure becomes a 500, and the connection is released once it has
 * been obtained.
 */
package seltevo.billing.server.mps;

import seltevo.billing.common.BaseException;
import seltevo.billing.server.CommonExecuter;
import seltevo.billing.server.Server;
import seltevo.billing.server.mps.bean.Conf;
import seltevo.billing.server.mps.bean.MPSPaymentManager;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Диспетчер запросов от платежных систем.
 */

public class MPSExecuter extends CommonExecuter
{
	/**
	 * General server log; request and response dumps go to the separate server.mps logger below.
	 */
	private static Logger log = Logger.getLogger( "server" );
	private static Logger mpsLog = Logger.getLogger( "server.mps" );
	
	/**
	 * Static, so the value read in init is shared by every executer instance; Cp1251 stays in
	 * effect when the system property is absent.
	 */
	public static String encoding = "Cp1251";

	public void init()
	{
		// кодировка строк при обмене с внешней платежной системой
		encoding = System.getProperty( "bgbilling.transfer.encoding", "Cp1251" );
		
		// The inherited setup must be assigned before MPSPaymentManager.init and before any
		// request, since doPost and getLoginAndPassword read it.
		setup = Server.getSetupData();
		// Sets the networkaddress.cache.ttl property to 3600 seconds for the whole JVM.
		System.getProperties().setProperty("networkaddress.cache.ttl", "3600");

		MPSPaymentManager.init( setup );
	}

	protected void doGet(
			HttpServletRequest request
			, HttpServletResponse response
			) throws ServletException, IOException
	{
		// GET and POST are handled identically, so a payment system may use either method.
		doPost( request, response );
	}
	
	private static final Pattern slashPattern = Pattern.compile( "/" );
	
	protected void doPost(
			HttpServletRequest request
			, HttpServletResponse response
			) throws ServletException, IOException
	{
		try
		{
			Connection con = setup.getDBConnectionFromPool();
			
			try
			{
				getLoginAndPassword( request );

				int systemId = 0;
				int mid = 0;
				String pathInfo = request.getPathInfo();
				if( pathInfo != null )
				{
					// A leading slash yields an empty first element, so '/5/2' splits into ["",
					// "5", "2"]: length 3 takes the default branch, sets systemId 2 and, with no
					// break, falls through to set mid 5. '/5' gives length 2 and sets only mid 5,
					// and longer paths use the same two positions.
					String[] parametersArr = slashPattern.split( pathInfo );
					switch( parametersArr.length )
					{
						case 0:
						case 1:
							break;
						default:
							systemId = Utils.parseInt( parametersArr[2], 0 );
						case 2:
							mid = Utils.parseInt( parametersArr[1], 0 );
					}
					// The whole split array is passed on through a request attribute, so further
					// path segments remain available to processing.
					request.setAttribute( MPSPaymentManager.REQUEST_ATTRIBUTE_PATH_INFO, parametersArr );
				}
				
				// The mid query parameter is consulted only when the path gave no positive id.
				if( mid <= 0 )
					mid = Utils.parseInt( request.getParameter( "mid" ), 0 );
				
				response.setHeader( "cache-control", "no-cache, no-store" );
				
				// BaseException is not a RequestProcessException, so it reaches the outer catch
				// after the connection is closed and becomes a 500 carrying this message.
				if( mid <= 0 )
					throw new BaseException( "Не указан/неправильно указан id модуля" );

				// processRequest stores the matched system here; it stays null when none is set,
				// which every check below allows for.
				AtomicReference<Conf.MPSSystem> systemRef = new AtomicReference<Conf.MPSSystem>();
				
				byte[] data =
						MPSPaymentManager.processRequest( request, setup, con, mid, systemId, systemRef );
				
				Conf.MPSSystem system = systemRef.get();
				
				// Only eport responses are declared as UTF-8 form-urlencoded; other protocols get
				// no content type here.
				if( system != null && system.protocol == Conf.Protocol.eport )
				{
					response.setContentType( "application/x-www-form-urlencoded" );
					response.setCharacterEncoding( "UTF-8" );
				}
				
				// The dump lists the path info and every parameter as key=value&, using an empty
				// value for keys without values. It then shows the response decoded as UTF-8 or
				// cp1251 by protocol; any other protocol or an unknown system gets the Response
				// heading with no body.
				if( mpsLog.isDebugEnabled() )
				{
					try
					{
						StringBuilder sb = new StringBuilder( 100 );
						
						if( system != null )
							sb.append( "System: " ).append( system.title ).append( '\n' );
						
						sb.append( "Request:\n" );
						sb.append( request.getPathInfo() );
						sb.append( '\n' );

						Map<?,?> map = request.getParameterMap();
						for( Map.Entry<?, ?> e : map.entrySet() )
						{
							Object key = e.getKey();
							String[] values = (String[])e.getValue();
							if( values != null && values.length > 0 )
							{
								for( String value : values )
								{
									sb.append( key ).append( '=' ).append( value );
									sb.append( '&' );
								}
							}
							else
								sb.append( key ).append( '=' ).append( '&' );
						}
						
						sb.append( "\nResponse:\n" );
						if( system != null && ( system.protocol == Conf.Protocol.osmp
								|| system.protocol == Conf.Protocol.pegas
								|| system.protocol == Conf.Protocol.empay
								|| system.protocol == Conf.Protocol.erc
								|| system.protocol == Conf.Protocol.mgpe ) )
						{
							sb.append( data != null ? new String( data, "UTF-8" ) : "null" );
						}
						else if( system != null && ( system.protocol == Conf.Protocol.cp
								|| system.protocol == Conf.Protocol.eport
								|| system.protocol == Conf.Protocol.comepay
								|| system.protocol == Conf.Protocol.xplat
								|| system.protocol == Conf.Protocol.rapida
								|| system.protocol == Conf.Protocol.sfoura
								|| system.protocol == Conf.Protocol.elecsnet ) )
						{
							sb.append( data != null ? new String( data, "cp1251" ) : "null" );
						}

						mpsLog.debug( sb.toString() );
					}
					catch( Exception e )
					{
						// Logging failures are printed and swallowed so they cannot stop the
						// response from being sent.
						e.printStackTrace();
					}
				}
				// The body is written as raw bytes with an explicit length, then flushed and
				// closed.
				response.setContentLength( data.length );
				OutputStream sout = response.getOutputStream();
				sout.write( data );
				sout.flush();
				sout.close();
			}
			catch( RequestProcessException ex )
			{
				// An auth subject produces a 401 with a Basic challenge and no body; the warning
				// is logged only when the exception carries text.
				if( "auth".equals( ex.getSubject() ) )
				{
					if( ex.getTxt() != null )
					{
						log.warn( new StringBuilder( "MPSExecuter. Authentication error of payment system [remoteAddr=" )
								.append( request.getRemoteAddr() )
								.append( ", authType=" )
								.append( request.getAuthType() )
								.append( "]. " )
								.append( ex.getTxt() ).toString() );
					}
					response.setHeader( "WWW-Authenticate", "Basic realm=\"BGBilling MPS\"" );
					response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
				}
				else
				{
					// Other subjects are logged only while debug is enabled. The text is returned
					// as a plain-text body encoded with the platform default charset, because
					// getBytes is called without one.
					if( log.isDebugEnabled() )
					{
						log.warn( new StringBuilder( "MPS. Authentication error of payment system [remoteAddr=" )
								.append( request.getRemoteAddr() )
								.append( ", authType=" )
								.append( request.getAuthType() )
								.append( "]. " )
								.append( ex.getTxt() ).toString() );
					}
					
					byte[] data = ex.getTxt().getBytes();
					response.setContentType( "text/plain" );
					response.setContentLength( data.length );
					ServletOutputStream sout = response.getOutputStream();
					sout.write( data );
					sout.flush();
					sout.close();
				}
			}
			finally
			{
				// Runs before the outer catch, so the pooled connection is released on success, on
				// RequestProcessException and on any other failure.
				ServerUtils.closeConnection( con );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			// Once the response is committed its status can no longer change, so the error is only
			// printed.
			if( !response.isCommitted() )
				response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage() );
		}
	}
	
	/**
	 * Decodes an HTTP Basic Authorization header into the request attributes userName and
	 * userPswd; nothing is returned, and without a usable header neither attribute is set.
	 */
	protected void getLoginAndPassword( HttpServletRequest request )
	{
		String userName = null ;
		String userPswd = null ;

		if( userName == null && userPswd == null )
		{
			String authorization = request.getHeader( "Authorization" );
			if( authorization != null && authorization.startsWith( "Basic " ) )
			{
				// Drops the six-character Basic prefix. The split is at the first colon, so
				// 'bob:a:b' gives name 'bob' and password 'a:b', and colon > 0 rejects an empty
				// name.
				authorization = authorization.substring( 6 ).trim();
				String unencoded = Utils.base64Decode( authorization );
				int colon = unencoded.indexOf( ':' );
				
				if( colon > 0 )
				{
					try
					{
						// Uses the setup's encoding key (default Cp1251), not the static transfer
						// encoding field.
						String encoding = setup.get( "encoding", "Cp1251" );

						userName = unencoded.substring( 0, colon );
						userName = Utils.charsetConvert( userName, encoding );
						userPswd = unencoded.substring( colon + 1 );
						userPswd = Utils.charsetConvert( userPswd, encoding );

						request.setAttribute( "userName", userName );
						request.setAttribute( "userPswd", userPswd );
					}
					catch( Exception ex )
					{
						// If a conversion throws, the attributes are never stored.
						userName = null ;
						userPswd = null ;
						ex.printStackTrace();
					}
				}
			}
		}
	}
}
