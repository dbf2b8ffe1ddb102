/*
 * Authenticates an incoming HTTP request against one configured payment system and hands it to a
 * protocol-specific subclass. The base class also gives subclasses contract lookup and payment
 * recording, cancellation and listing over per-month mps_payment tables. A static init fills one
 * shared handler per protocol. processRequest then picks the system by session, login/password or
 * signature/certificate, and calls the subclass's processRequest while holding a lock on that
 * shared handler. Payments are written in one step by addPayment, or in two: preparePayment writes
 * an unpaid row and executePreparedPayment books the contract payment and marks the row paid.
 * processRegister and the revise methods reconcile stored payments against a register file from
 * the payment system.
 */
package seltevo.billing.server.mps.bean;

import seltevo.billing.common.BaseException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.contract.bean.PaymentManager;
import seltevo.billing.server.mps.RequestProcessException;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.PaymentDeletedEvent;
import seltevo.billing.server.script.bean.event.PaymentEvent;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * Abstract: subclasses implement request parsing, error handling, response building and register
 * parsing, while the shared bookkeeping and table handling live here.
 */
public abstract class MPSPaymentManager
{
	// Constants 

	public static final String REQUEST_ATTRIBUTE_PATH_INFO = MPSPaymentManager.class.getName() + ".PATH_INFO";
	public static final String REQUEST_ATTRIBUTE_PARAMETERS = MPSPaymentManager.class.getName() + ".PARAMETERS";

    /**
     * Shared static logger named "server", used by both the static and the instance methods.
     */
    protected static Logger log = Logger.getLogger("server");

    public static final int MPS_FROMGATEWAY = -1;	// не реальная платежная система, платеж идет через шлюз
    public static final int MPS_CYBERPLAT = 1;
    public static final int MPS_OSMP = 2;

    // статусы платежей
    public static final int PAYMENT_NOT_PAYED = 0;
    /**
     * Values stored in the status column of each monthly table. Listing filters treat status>1 as
     * either kind of cancellation, and status>0 as anything that was ever booked.
     */
    public static final int PAYMENT_PAYED = 1;
    public static final int PAYMENT_CANCELED_BY_SERVICE = 2;	// валидная отмена платежа системой
    public static final int PAYMENT_CANCELED_BY_REVISE = 3;		// отмена в результате сверки платежей

    /**
     * Action codes held in MPSRequest.action; checkValid rejects any value of zero or less before
     * other checks.
     */
    public static final int ACTION_CHECK = 0x01;
    public static final int ACTION_PAY = 0x02;
    public static final int ACTION_STATUS = 0x03;	// Проверка статуса операции
    public static final int ACTION_CANCEL = 0x04;
	public static final int ACTION_CHANGE = 0x05; // Изменение параметров
	/**
	 * preProcess switches a check request to this code when the system is configured to pay at
	 * check time.
	 */
	public static final int ACTION_PAY_ON_CHECK = 0x0a;	// выполнить платеж при проверке

    // коды ошибок MPS
    public static final int ERROR_MPS_SERVER = -1;
    /**
     * Codes carried by MPSException. This class itself raises REQUEST, DATE, ISOFF,
     * CONTRACT_NOTFOUND and OUT_OF_MONEY; the rest are left to subclasses.
     */
    public static final int ERROR_MPS_REQUEST = 2;
    public static final int ERROR_MPS_CONTRACT_NOTFOUND = 3;
    public static final int ERROR_MPS_PAY_EXIST = 4;
    public static final int ERROR_MPS_PAY_NOTEXIST = 5;
    public static final int ERROR_MPS_DATE = 6;
    public static final int ERROR_MPS_SUMM_TOOSMALLORBIG = 8;
    public static final int ERROR_MPS_ISOFF = 9;
    public static final int ERROR_MPS_HASH = 10;
	public static final int ERROR_MPS_EDIT_NOT_SUPPORTED = 11;

	public static final int ERROR_MPS_TYPE = 12;
	public static final int ERROR_MPS_NUMBER_PATTERN = 13;
	public static final int ERROR_MPS_TRANSACTION_ID_FIELD = 15;
	public static final int ERROR_MPS_DATE_FIELD = 16;
	
	public static final int ERROR_MPS_OUT_OF_MONEY= 20;
   
	public static final int ERROR_MPS_DATA = 21;

	// Patterns 

    protected static final Pattern pNumber = Pattern.compile("\\$NUMBER");
    /**
     * $NUMBER, $1, $2 and $3 placeholders, which findContract uses to build the search key from a
     * configured replacement template.
     */
    protected static final Pattern p1 = Pattern.compile("\\$1");
    protected static final Pattern p2 = Pattern.compile("\\$2");
    protected static final Pattern p3 = Pattern.compile("\\$3");

	/**
	 * $CONTRACT and $COMMENT placeholders, expanded by getComment from the contract's title and
	 * comment.
	 */
	private static final Pattern patternContract = Pattern.compile("\\$CONTRACT");
	private static final Pattern patternComment = Pattern.compile("\\$COMMENT");

	// Const Members
		
	private static final EnumMap<Conf.Protocol, MPSPaymentManager> managerMap = new EnumMap<Conf.Protocol, MPSPaymentManager>(Conf.Protocol.class);

	// Synshronized Members
	
	private static final Object createTableMutex = new Object();

    // Non-Const Members

	private static Map<String, String> updatedTables = new ConcurrentHashMap<String, String>();

	// protected

	protected final DocumentBuilder documentBuilder;
	
	// Helper Methods

    protected final Contract findContract(Connection con, int mid, Conf.MPSSystem system, String number, int type)
    {
        // Contract id returned by the chosen finder; it stays 0 when the mode is none or nothing
        // matches.
        int result = 0;
        // A negative type falls back to search type 0. A type past the configured list gives mode
        // none, so the method returns null without any query.
        if (type < 0) {
            type = 0;
        }

        Conf.SearchType mode;
        if (type < system.searchTypes.length) {
            mode = system.searchTypes[type];
        } else {
            mode = Conf.SearchType.none;
        }

        // A null or none mode skips the lookup entirely and the method returns null.
        if (mode != null && mode != Conf.SearchType.none)
        {
            // With a pattern, the number is rebuilt from the replacement template. E.g. pattern
            // ^7(\d{10})$ with template 8$1 turns 79001234567 into 89001234567. When the pattern
            // does not match, the number is passed on unchanged.
            Pattern pattern = system.searchTypePattern[type];

            if (pattern != null)
            {
                Matcher m = pattern.matcher(number);
                if (m.find()) {
                    number = system.searchTypeReplace[type];

                    // The group count picks the substitution. With no groups, the whole match
                    // fills $1. With three groups, case 3 fills $3 and falls through to also fill
                    // $2 and $1.
                    switch (m.groupCount()) {
                        case 0:
                            number = MPSPaymentManager.p1.matcher(number).replaceAll(m.group());
                            break;
                        case 1:
                            number = MPSPaymentManager.p1.matcher(number).replaceAll(m.group(1));
                            break;
                        case 3:
                            number = MPSPaymentManager.p3.matcher(number).replaceAll(m.group(3));
                        case 2:
                            number = MPSPaymentManager.p2.matcher(number).replaceAll(m.group(2));
                            number = MPSPaymentManager.p1.matcher(number).replaceAll(m.group(1));
                            break;
                    }
                }
            }
            else
            {
                // Without a pattern, the template wraps the raw number via $NUMBER; e.g. template
                // 00$NUMBER and number 45 give 0045. A null template leaves the number as is.
                String replace = system.searchTypeReplace[type];
                if (replace != null)
                    number = MPSPaymentManager.pNumber.matcher(replace).replaceAll(number);
            }

            // Each mode maps to one FindContractUtils lookup. Login, voice and phone searches are
            // limited by searchTypeMids for this type, and parameter searches by searchTypePids.
            // mps_login searches the calling module's own table via mid.
            switch (mode)
            {
                case mps_login:
                    result = FindContractUtils.findContractByMPSLogin(con, mid, number);
                    break;
                case contract:
                    result = FindContractUtils.findContractByTitle(con, number);
                    break;
                case login:
                    result = FindContractUtils.findContractByLogin(con, system.searchTypeMids[type], number);
                    break;
                case voice:
                    result = FindContractUtils.findContractByVoice(con, system.searchTypeMids[type], number);
                    break;
                case email:
                    result = FindContractUtils.findContractByEmail(con, number);
                    break;
                case phone:
                    result = FindContractUtils.findContractByPhone(con, system.searchTypeMids[type], number);
                    break;
                case parameter:
                    result = FindContractUtils.findContractByParameter(con, system.searchTypePids[type], number);
                    break;
            }

            // A found contract is still rejected unless its title fully matches
            // allowContractPattern (when set) and its groups share a bit with allowContractGroups.
            // A negative mask accepts any groups and a zero mask accepts none; e.g. mask 6 and
            // groups 4 give 6&4=4, so the contract is accepted.
            if (result > 0) {
                Contract contract = new ContractManager(con).getContractById(result);

                Pattern reg = system.allowContractPattern[type];
                long mask = system.allowContractGroups[type];

                if ((reg == null || reg.matcher(contract.getTitle()).matches())
                        && (mask < 0 || (mask & contract.getGroups()) > 0)) {
                    return contract;
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    protected final String getContractTitle(HashMap<Integer, String> contractTitles, PreparedStatement getContractTitlePS, int cid)
    {
        // Titles are cached in the caller's map per contract id, so each id hits the database at
        // most once per map.
        String result = contractTitles.get(cid);
        if(result == null)
        {
            try {
                getContractTitlePS.setInt(1, cid);
                ResultSet rs = getContractTitlePS.executeQuery();
                if(rs.next()){
                    result = rs.getString(1);
                }
            } catch (SQLException ex) {
                // SQL errors are only printed; the lookup then falls through to the placeholder
                // title.
                ex.printStackTrace();
            }
            // A missing or failed title becomes the placeholder text, which is cached as well, so
            // the query is not repeated for that id.
            if(result == null)
                result = "не найден";
            contractTitles.put(cid, result);
        }
        return result;
    }

	// Main Methods

    public static byte[] processRequest(HttpServletRequest request, Setup setup, Connection con, int mid, int mpsId, AtomicReference<Conf.MPSSystem> mpsSystem) throws RequestProcessException
    {
		MPSPaymentManager manager = null;
		Conf.MPSSystem system = null;
		// mpsSystems is indexed by mpsId-1, so mpsId is 1-based throughout the class.
		Conf conf = (Conf) setup.getConfig(mid, Conf.class, null);
        // A session that already passed the signature or certificate path carries its mpsId. Such
        // requests skip every login, password and certificate check below.
        Integer _mpsId = (Integer) request.getSession().getAttribute("seltevo.billing.server.mps.mpsId");
        if (_mpsId != null) {
            mpsId = _mpsId;
            system = conf.mpsSystems[mpsId - 1];
            manager = managerMap.get(system.protocol);
            if (manager == null)
                throw new RequestProcessException("auth", "Payment system not found with [mpsId=" + _mpsId + "]");
        } else {
            // Credentials are read from request attributes, not from request parameters.
            String userName = (String) request.getAttribute("userName");
            String userPswd = (String) request.getAttribute("userPswd");

            // With no mpsId given, the system is chosen by matching login and password against
            // each configured system in order; the first match wins.
            if (mpsId <= 0) {
                // If nothing matches, the loop ends with manager still null and the check below
                // rejects the request with an "auth" error.
                for (mpsId = 1; mpsId <= conf.mpsSystems.length; mpsId++) {
                    system = conf.mpsSystems[mpsId - 1];

                    if (system != null
                            && system.login != null && system.password != null
                            && system.login.equals(userName) && system.password.equals(userPswd)) {
                        manager = managerMap.get(system.protocol);
                        break;
                    }
                }
            } else if (conf.mpsSystems.length >= mpsId) {
                system = conf.mpsSystems[mpsId - 1];

                if (system.protocol.isAuthBySign() || system.extNoBaseAuth
                        || (system.login.equals(userName) && system.password.equals(userPswd))) {
                    manager = managerMap.get(system.protocol);
                    // Sign-authenticated systems that need no client certificate are stored in the
                    // session at once. Certificate systems are stored only after the certificate
                    // checks below pass.
                    if (system.protocol.isAuthBySign() && !system.certificateNeed) {
                        HttpSession session = request.getSession();
                        session.setAttribute("seltevo.billing.server.mps.mpsId", mpsId);
                    }
                }
            }

            if (manager == null)
                throw new RequestProcessException("auth", "Payment system not found with [login=" + userName + "]");

            // Certificate systems require a secure request, a client certificate whose validity
            // period covers the current time, and a public key equal to the configured one. Only
            // the first certificate of the presented array is examined.
            if (system.certificateNeed) {
                if (!request.isSecure())
                    throw new RequestProcessException("auth", "Необходимо SSL-соединение");

                X509Certificate[] certs = (X509Certificate[]) request
                        .getAttribute("javax.servlet.request.X509Certificate");

                if (certs == null || certs.length <= 0)
                    throw new RequestProcessException("auth",
                            "Для авторизации необходим клиентский сертификат");

                X509Certificate cert = certs[0];
                boolean certOk;
                try {
                    cert.checkValidity(new Date());
                    certOk = true;
                } catch (CertificateExpiredException e) {
                    throw new RequestProcessException("auth", "Клиентский сертификат просрочен");
                } catch (CertificateNotYetValidException e) {
                    throw new RequestProcessException("auth", "Клиентский сертификат еще не активен");
                }

                try {
                    // Any failure while comparing keys, such as a missing configured key, is
                    // logged and counted as a mismatch.
                    certOk = system.publicKey.equals(cert.getPublicKey());
                } catch (Exception e) {
                    certOk = false;
                    log.error("MPSPaymentManager getInstance. Ошибка получения(сравнения) открытого ключа у клиентского сертификата службы платежей. Возможно в конфиге не указан открытый ключ");
                    e.printStackTrace();
                }

                if (!certOk) {
                    throw new RequestProcessException("auth", "Клиентский открытый ключ не совпадает с необходимым");
                }

                HttpSession session = request.getSession();
                session.setAttribute("seltevo.billing.server.mps.mpsId", mpsId);
            }
        }
		
		// The chosen system is handed back through the AtomicReference, so the caller can still
		// use it after this method returns or throws later.
		mpsSystem.set(system);

        // The handler comes from managerMap, which holds one shared instance per protocol. Locking
        // it serializes all requests for that protocol, across systems and sessions.
        synchronized (manager) {
            return manager.processRequest(con, mid, mpsId, conf, system, request);
        }
	}

    /**
     * Unlike managerMap, this builds a new handler on every call. It uses no-argument constructors
     * even for the protocols that init gives a private key, and returns null for any protocol
     * without a case here.
     */
    public static MPSPaymentManager getInstance(int mpsId, Setup setup, int mid)
    {
		Conf conf = (Conf) setup.getConfig(mid, Conf.class, null);

        switch (conf.mpsSystems[mpsId - 1].protocol)
        {
            case osmp:
                return new OSMPPaymentManager();
            case cp:
                return new CPPaymentManager();
            case xplat:
                return new XPlatPaymentManager();
            case eport:
                return new EPortPaymentManager();
            case rapida:
                return new RapidaPaymentManager();
            case empay:
                return new EmpayPaymentManager();
            case pegas:
                return new PegasPaymentManager();
            case comepay:
                return new ComepayPaymentManager();
            case sfoura:
                return new SfourAlternativePaymentManager();
            case mgpe:
                return new GenericOSMPPaymentManager.MGPEPaymentManager();
            case erc:
                return new GenericOSMPPaymentManager.ERCPaymentManager();
            case colomna:
                return new ColomnaPaymentManager();
            case sb:
                return new SBPaymentManager();
            case optimaplus:
                return new OptimaPlusPaymentManager();
            case elecsnet:
                return new ElecsnetPaymentManager();
            default:
                return null;
        }
    }

// Abstract Methods	

	abstract protected byte[] processRequest(Connection con, int mid, int mpsId, Conf conf, Conf.MPSSystem system, HttpServletRequest request);
	
	abstract protected MPSRequest parseRequest(Connection con, int mid, int mpsId, Conf.MPSSystem system, HttpServletRequest request) throws MPSException;
	
	abstract protected void processError(MPSException e, MPSResponse response);
	
	abstract protected byte[] getResponse(Connection con, Conf.MPSSystem system, MPSResponse response);

// Protected Methods

	protected void checkValid(Conf.MPSSystem system, MPSRequest req, Connection con) throws MPSException
    {
		// Action 0 or below is rejected with ERROR_MPS_REQUEST before preProcess runs.
		if (req.action <= 0)
        {
            throw new MPSException(ERROR_MPS_REQUEST);
        }

		preProcess(system, req, con);
	}

	/**
	 * Balance guard for systems that draw on their own contract. It applies only to check
	 * requests, with an account service configured, a contract in balance mode 1 and a protocol
	 * that can block payments.
	 */
	protected void preProcess(Conf.MPSSystem system, MPSRequest req, Connection con) throws MPSException
	{
		// account balance check
		if (system.cid > 0 && req.action == ACTION_CHECK && system.accountServiceId > 0)
		{
			Contract contract = new ContractManager(con).getContractById(system.cid);

			if (contract != null && contract.getBalanceMode() == 1 && system.protocol.isCanBlockPayment())
			{
				BigDecimal sum = new BalanceUtils(con).getBalance(new Date(), system.cid);

				// Rejects when balance minus limit is below the requested sum. E.g. balance 1000,
				// limit 200, request 900: 800 < 900, so ERROR_MPS_OUT_OF_MONEY is thrown.
				if (sum.subtract(contract.getBalanceLimit()).compareTo(req.summ) < 0)
				{
					throw new MPSException(ERROR_MPS_OUT_OF_MONEY, "Недостаточно средств");
				}
			}
		}
		
		// With extPayOnCheck, a check on a protocol that needs no separate prepare step becomes a
		// pay-on-check. A missing time is filled with the current time, so later payment code has
		// a timestamp.
		if(system.extPayOnCheck && req.action == ACTION_CHECK && !system.protocol.isNeedPrepare()) {
			req.action = ACTION_PAY_ON_CHECK;
			if(req.time == null) {
				req.time = new Date();
			}
		}
	}

	/**
	 * Hook for subclasses; the base implementation does nothing.
	 */
	protected void onPayment(Conf.MPSSystem system, Payment payment)
    {
		// do nothing
	}
	
	protected final void checkTime(MPSRequest req) throws MPSException
	{
		// Only pay requests are time-checked, and a payTime of 0 or less disables the check.
		if (req.action != ACTION_PAY)
        {
            return;
        }

        int div = req.system.payTime;

        if (div > 0)
        {
            // Both times are whole minutes since the epoch, and timeOffset (in minutes) shifts the
            // request's clock. E.g. payTime 10, offset 0 and a request 15 minutes old: |diff| 15 >
            // 10, so ERROR_MPS_DATE is thrown.
            long now = new GregorianCalendar().getTimeInMillis() / 60000;
            long time = req.time.getTime() / 60000 + req.system.timeOffset;

            if (Math.abs(time - now) > div)
            {
                throw new MPSException(ERROR_MPS_DATE, "Неверное время/дата. Промежуток времени больше заданного");
            }
        }
	}

	/**
	 * Overload for numeric transaction ids; it uses the system title as the payment comment.
	 */
	protected final MPSPayment addPayment(Connection con, int mid, int mpsId, Conf.MPSSystem system, int cid, Date time, BigDecimal summ, BigInteger transId, String number, int type) throws Exception {
		return addPayment(con, mid, mpsId, system, cid, time, summ, String.valueOf(transId), number, type, system.title);
	}

    /**
     * Returns null instead of throwing for null, empty or non-numeric input.
     */
    protected BigInteger parseBigInteger(String value) {
        try {
            return new BigInteger(value);
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * Returns the monthly payment table for time and creates it on first use. Creation is
	 * double-checked under createTableMutex, so concurrent first payments create the table once.
	 */
	private final String getTable(Connection con, int mid, Date time) throws SQLException {
		String tableName = ServerUtils.getModuleMonthTableName("mps_payment", time, mid);

		if (!ServerUtils.tableExists(con, tableName)) {
			synchronized (createTableMutex) {
				if (!ServerUtils.tableExists(con, tableName)) {
					String query
							= "CREATE TABLE " + tableName + " ( "
							+ "id int(11) NOT NULL, "
							+ "mps_id int(11) NOT NULL, "
							+ "cid int(11) NOT NULL default '0', "
							+ "summ decimal(12,2) NOT NULL default '0.00' ,"
							+ "time timestamp NOT NULL default '0000-00-00 00:00:00', "
							+ "local_time timestamp NOT NULL default '0000-00-00 00:00:00', "
							+ "status int(11) NOT NULL default '0', "
							+ "trans_id varchar(64) NOT NULL DEFAULT '0', "
							+ "pid int(11) default NULL, "
							+ "type INT NOT NULL DEFAULT 0, "
							+ "rawNumber VARCHAR(20) NOT NULL DEFAULT '', "
							+ "PRIMARY KEY (id),"
							+ "KEY `trans_id` (`trans_id`),"
							+ "KEY cid (cid), "
							+ "KEY time (time) "
							+ ")";
					con.createStatement().executeUpdate(query);

					Setup.getSetup().checkAndCreatePeriodicTableName(con, tableName, query);
				}
				// updatedTables works as a concurrent set of tables known to have the current
				// schema, so the ALTER below is skipped for them.
				updatedTables.put(tableName, tableName);
			}
		} else {
			if (!updatedTables.containsKey(tableName)) {
				synchronized (createTableMutex) {
					// для ранее созданных таблиц приводим trans_id к VARCHAR(64)
					String query = "ALTER TABLE " + tableName + " CHANGE trans_id trans_id VARCHAR(64) NOT NULL DEFAULT '0'";
					// A table not yet recorded in this process gets trans_id changed to
					// VARCHAR(64) and is then recorded; the statement runs under the same mutex as
					// creation.
					con.createStatement().executeUpdate(query);
					updatedTables.put(tableName, tableName);
				}
			}
		}

		return tableName;
	}

    protected final MPSPayment addPayment(Connection con, int mid, int mpsId, Conf.MPSSystem system, int cid, Date time, BigDecimal summ, String transId, String rawNumber, int type, String paymentComment) throws Exception
   {
	   // Delegates with id -1, so a new id is drawn from the sequence table.
	   return addPayment(-1, con, mid, mpsId, system, cid, time, summ, transId, rawNumber, type, paymentComment);
   }

   /**
    * Books a payment in one step: a contract payment, a PAYED row in the monthly table, system
    * account and balance updates, and a PaymentEvent. It returns null when cid is 0 or below, and
    * throws ERROR_MPS_ISOFF whenever paymentType is not configured.
    */
   protected final MPSPayment addPayment(int id, Connection con, int mid, int mpsId, Conf.MPSSystem system, int cid, Date time, BigDecimal summ, String transId, String rawNumber, int type, String paymentComment) 
    		throws Exception
    {
        if (cid > 0 && system.paymentType > 0)
        {
			Date now = new Date();

            MPSPayment result = new MPSPayment();

            result.setCid(cid);
            result.setTime(time);
			result.setLocalTime(now);
            result.setSumm(summ);
			result.setTransId(transId);
            result.setStatus(PAYMENT_PAYED);

			Payment payment = new Payment();
            payment.setContractID(cid);
            payment.setSumma(summ);
			
			// extPaymentSystemTime dates the contract payment with the payment system's time
			// instead of the local receive time; the table row always stores both times.
			if (system.extPaymentSystemTime) {
				payment.setDate(time);
			} else {
				payment.setDate(now);
			}
            
			// The comment is the given text, a space, the transaction id, " : " and the payment
			// system time formatted as dd.MM.yyyy HH:mm:ss.
			payment.setComment(paymentComment + " " + transId + " : " + TimeUtils.format(time, "dd.MM.yyyy HH:mm:ss"));
			payment.setUserID(0);
            payment.setPaymentTypeID(system.paymentType);

            // Ids come from the per-module sequence table: the UPDATE bumps its id, and
            // LAST_INSERT_ID exposes the new value. A negative result means the sequence row is
            // missing, so the row is seeded with 1 and 1 is used.
            if (id <= 0) {
                PreparedStatement addPaymentIdPS = con.prepareStatement("UPDATE mps_payment_seq_" + mid + " SET id=LAST_INSERT_ID(id+1)", PreparedStatement.RETURN_GENERATED_KEYS);
                addPaymentIdPS.executeUpdate();

                id = ServerUtils.lastInsertId(addPaymentIdPS);
                addPaymentIdPS.close();
                if (id < 0) {
                    con.createStatement().executeUpdate("INSERT INTO mps_payment_seq_" + mid + " (id) VALUES (1)");
                    id = 1;
                }
            }

            // Everything from the contract payment to the event runs in one transaction, while the
            // sequence update above runs before autocommit is switched off.
            boolean autoCommit = con.getAutoCommit();
            con.setAutoCommit(false);

            try {
                PaymentManager pm = new PaymentManager(con);
                pm.updatePayment2(payment);
                result.setPaymentId(payment.getID());

                String table = getTable(con, mid, time);

                PreparedStatement addPaymentPS = con.prepareStatement("INSERT INTO " + table + 
                		" (id, mps_id, cid, pid, time, local_time, summ, trans_id, status, rawNumber, type) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
                result.setId(id);
                int col = 1;
                addPaymentPS.setInt   (col++, id);
                addPaymentPS.setInt   (col++, mpsId);
                addPaymentPS.setInt   (col++, cid);
                addPaymentPS.setInt   (col++, result.getPaymentId());
                addPaymentPS.setTimestamp(col++, TimeUtils.convertDateToTimestamp(time));
                addPaymentPS.setTimestamp(col++, TimeUtils.convertDateToTimestamp(now));
                addPaymentPS.setBigDecimal(col++, summ);
				addPaymentPS.setString(col++, transId);
				addPaymentPS.setInt   (col++, PAYMENT_PAYED);
                addPaymentPS.setString(col++, rawNumber);
                addPaymentPS.setInt(col++, type);
                addPaymentPS.executeUpdate();
                addPaymentPS.close();

                systemAccountAdd(con, system, time, summ);

                new BalanceUtils(con).updateBalance(payment.getPaymentDate(), payment.getContractID());

				EventProcessor.getProcessor().addEvent(new PaymentEvent(0, payment));
				
            } catch (Exception e) {
                // On any failure the transaction is rolled back, the caller's autocommit mode is
                // restored and the exception is rethrown.
                con.rollback();
            	log.error(e.getMessage(), e);
                con.setAutoCommit(autoCommit);
                throw e;
            }

            // Commits only after every step succeeded, then restores the caller's autocommit mode.
            con.commit();
            con.setAutoCommit(autoCommit);

            return result;
        }
		
		// Reached when cid is 0 or below, or when paymentType is unset; only the latter is treated
		// as an error.
		if (system.paymentType <= 0) {
			
			log.error("MPS: не указан mps.x.pid!");
		
			throw new MPSException(ERROR_MPS_ISOFF);
		}

        return null;
    }

	/**
	 * Overloads for numeric transaction ids, which are converted to their decimal string.
	 */
	protected final MPSPayment preparePayment(Connection con, int mid, int mpsId, int cid, Date time, BigDecimal summ, long transId, String rawNumber, int type) throws Exception
	{
		return preparePayment(con, mid, mpsId, cid, time, summ, String.valueOf(transId), rawNumber, type); 
	}

	protected final MPSPayment preparePayment(Connection con, int mid, int mpsId, int cid, Date time, BigDecimal summ, BigInteger transId, String rawNumber, int type) throws Exception {
		return preparePayment(con, mid, mpsId, cid, time, summ, String.valueOf(transId), rawNumber, type); 
	}

	/**
	 * First half of the two-step flow: writes a NOT_PAYED row with pid 0 and no contract payment,
	 * which executePreparedPayment books later. Returns null for cid 0 or below.
	 */
	protected final MPSPayment preparePayment(Connection con, int mid, int mpsId, int cid, Date time, BigDecimal summ, String transId, String rawNumber, int type) throws Exception
	{
		if(cid <= 0)
            return null;

        Date now = new Date();

        MPSPayment result = new MPSPayment();

        result.setCid(cid);
        result.setTime(time);
		result.setLocalTime(now);
        result.setSumm(summ);
		result.setTransId(transId);
        result.setStatus(PAYMENT_NOT_PAYED);
		
		result.setPaymentId(0);
		
		// The table is resolved, and created if needed, before the statements are prepared,
		// because the INSERT names it.
		String table = getTable(con, mid, time);

        try (
			PreparedStatement addPaymentIdPS = con.prepareStatement("UPDATE mps_payment_seq_"+mid+" SET id=LAST_INSERT_ID(id+1)", PreparedStatement.RETURN_GENERATED_KEYS);
			PreparedStatement addPaymentPS = con.prepareStatement("INSERT INTO " + table + " (id, mps_id, cid, pid, time, local_time, summ, trans_id, status, rawNumber, type) VALUES (?,?,?,?,?,?,?,?,?,?,?)", PreparedStatement.RETURN_GENERATED_KEYS))
        {

            // Same sequence handling as addPayment: a negative id means there is no sequence row,
            // which is then seeded with 1.
            addPaymentIdPS.executeUpdate();
            
            int id = ServerUtils.lastInsertId(addPaymentIdPS);
            if(id<0) {
            	con.createStatement().executeUpdate("INSERT INTO mps_payment_seq_"+mid+" (id) VALUES (1)");
                id = 1;
            }
            
            result.setId(id);
            int col = 1;
            addPaymentPS.setInt   (col++, id);
            addPaymentPS.setInt   (col++, mpsId);
            addPaymentPS.setInt   (col++, cid);
			addPaymentPS.setInt   (col++, result.getPaymentId());
            addPaymentPS.setTimestamp(col++, TimeUtils.convertDateToTimestamp(time));
			addPaymentPS.setTimestamp(col++, TimeUtils.convertDateToTimestamp(now));
			addPaymentPS.setBigDecimal(col++, summ);
			addPaymentPS.setString(col++, transId);
			addPaymentPS.setInt   (col++, PAYMENT_NOT_PAYED);
            addPaymentPS.setString(col++, rawNumber);
            addPaymentPS.setInt(col++, type);
			addPaymentPS.executeUpdate();
        }
        catch(java.sql.SQLException e)
        {
            // SQL errors are printed and rethrown; try-with-resources closes both statements
            // either way.
            e.printStackTrace();
            throw e;
        }
		
		return result;
	}

	protected final MPSPayment executePreparedPayment(Connection con, int mid, Conf.MPSSystem system, MPSPayment result, String paymentComment) 
    		throws Exception {
        // Passing zero means the prepared row's own sum is booked.
        return executePreparedPayment(con, mid, system, result, paymentComment, BigDecimal.ZERO);
    }

	/**
	 * Second half of the two-step flow: creates the contract payment dated now, marks the row
	 * PAYED with its pid, and adds to the system account. A positive summ replaces the prepared
	 * sum in both the payment and the row.
	 */
	protected final MPSPayment executePreparedPayment(Connection con, int mid, Conf.MPSSystem system, MPSPayment result, String paymentComment, BigDecimal summ) 
    		throws Exception
    {
        if (result.getCid() > 0 && system.paymentType > 0)
        {
            Date now = new Date();

            result.setLocalTime(now);
            result.setStatus(PAYMENT_PAYED);

			Payment payment = new Payment();
            payment.setContractID(result.getCid());
            // E.g. prepared 100 with summ 150 books 150 and rewrites the row's summ to 150; summ 0
            // or null books the prepared 100.
            payment.setSumma(summ != null && summ.compareTo(BigDecimal.ZERO) > 0 ? summ : result.getSumm());

			payment.setDate(now);
            
			payment.setComment(paymentComment + " " + result.getTransId() + " : " + TimeUtils.format(result.getTime(), "dd.MM.yyyy HH:mm:ss"));
			payment.setUserID(0);
            payment.setPaymentTypeID(system.paymentType);

            PaymentManager pm = new PaymentManager(con);

			pm.updatePayment(payment);
			result.setPaymentId(payment.getID());
			
            // The table comes from the prepared payment's time, so this is the same monthly table
            // preparePayment wrote to.
            String table = getTable(con, mid, result.getTime());

            try
            {
				PreparedStatement ps;

                if (summ != null && summ.compareTo(BigDecimal.ZERO) > 0) {
                    ps = con.prepareStatement("UPDATE " + table + " SET summ=?, local_time=?, status=?, pid=? WHERE id=?");
                } else {
                    ps = con.prepareStatement("UPDATE " + table + " SET local_time=?, status=?, pid=? WHERE id=?");
                }

				int i = 1;

                if (summ != null && summ.compareTo(BigDecimal.ZERO) > 0) {
				    ps.setBigDecimal(i++, summ);
                }

                ps.setTimestamp(i++, TimeUtils.convertDateToTimestamp(now));
				ps.setInt(i++, PAYMENT_PAYED);
				ps.setInt(i++, result.getPaymentId());
                ps.setInt(i++, result.getId());
			
                ps.executeUpdate();

                systemAccountAdd(con, system, result.getTime(), summ != null && summ.compareTo(BigDecimal.ZERO) > 0 ? summ : result.getSumm());
			}
			catch(SQLException ex)
			{
				// If the row update fails, the contract payment created just above is deleted and
				// a deletion event is sent before rethrowing, so no booked payment is left without
				// a PAYED row.
				pm.deletePayment(payment.getID());
				EventProcessor.getProcessor().addEvent(new PaymentDeletedEvent(0, payment));
				throw ex;
            }

			// The balance update and the payment event come only after the row has been updated.
			new BalanceUtils(con).updateBalance(payment.getPaymentDate(), payment.getContractID());
			
			EventProcessor.getProcessor().addEvent(new PaymentEvent(0, payment));
			
			return result;
		}
		
		if (system.paymentType <= 0) {
			log.error("MPS: не указан mps.x.pid!");
			throw new MPSException(ERROR_MPS_ISOFF);
		}

		return null;
	}

	/**
	 * Overloads for numeric transaction ids.
	 */
	public final MPSPayment getPaymentByTransId(Connection con, int mid, int mpsId, long transId, Date time) throws Exception
	{
		return getPaymentByTransId(con, mid, mpsId, String.valueOf(transId), time);
	}

	public final MPSPayment getPaymentByTransId(Connection con, int mid, int mpsId, BigInteger transId, Date time) throws Exception
	{
		return getPaymentByTransId(con, mid, mpsId, String.valueOf(transId), time);
	}

	/**
	 * Looks up by transaction id and system in the monthly table for time, and returns null when
	 * the table is missing or no row matches.
	 */
	public final MPSPayment getPaymentByTransId(Connection con, int mid, int mpsId, String transId, Date time) throws Exception
	{
        MPSPayment result = null;
        String table = ServerUtils.getModuleMonthTableName("mps_payment", time, mid);

        if (ServerUtils.tableExists(con, table)) {
			PreparedStatement ps = con.prepareStatement("SELECT * FROM " + table + " WHERE trans_id=? AND mps_id=" + mpsId);
            ps.setString(1, transId);
			ResultSet rs = ps.executeQuery();

			if (rs.next())
            {
                result = getPaymentFromRS(rs);
            }
            ps.close();
        }

        Calendar time1 = new GregorianCalendar();
        time1.setTime(time);

        // A lookup dated on the 1st of a month that misses also searches the previous month's
        // table, so a payment stored just before the month changed is still found.
        if (result == null && time1.get(Calendar.DAY_OF_MONTH) == 1) {
            Calendar time2 = (Calendar) time1.clone();
            time2.add(Calendar.MONTH, -1);

            table = ServerUtils.getModuleMonthTableName("mps_payment", time2.getTime(), mid);

            if (ServerUtils.tableExists(con, table)) {
	            PreparedStatement ps = con.prepareStatement("SELECT * FROM " + table + " WHERE trans_id=? AND mps_id="+mpsId);
                ps.setString(1, transId);
				ResultSet rs = ps.executeQuery();
                if (rs.next())
                {
	                result = getPaymentFromRS(rs);
                }
                ps.close();
            }
        }

        return result;
	}

    protected void cancelPayment(Connection con, int mid, int mpsId, Conf.MPSSystem system, MPSPayment payment) throws Exception
    {
        // Only PAYED payments are cancelled; anything else, including null, is left untouched.
        if (payment != null && payment.getStatus() == PAYMENT_PAYED)
        {
			PaymentManager paymentManager = new PaymentManager(con);
			
			// The contract payment is read before deletion, so the deletion event can carry it.
			Payment contractPayment = paymentManager.getPaymentByID(payment.getPaymentId());
			
			paymentManager.deletePayment(payment.getPaymentId());
			
			EventProcessor.getProcessor().addEvent(new PaymentDeletedEvent(0, contractPayment));
			
            Date now = new Date();
            String table = ServerUtils.getModuleMonthTableName("mps_payment", payment.getTime(), mid);
			// The row is matched by transaction id and system in the month of the payment's time.
			// It is marked CANCELED_BY_SERVICE, with the cancel time as local_time.
			PreparedStatement ps = con.prepareStatement("UPDATE " + table + " SET status=?, local_time=? WHERE trans_id=? AND mps_id=?");
            ps.setInt(1, PAYMENT_CANCELED_BY_SERVICE);
			ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(now));
			ps.setString(3, payment.getTransId());
			ps.setInt(4, mpsId);
            ps.executeUpdate();
			
            payment.setStatus(PAYMENT_CANCELED_BY_SERVICE);
			payment.setLocalTime(now);

			// The contract balance is recomputed from the payment's time, then the amount is taken
			// back off the system's own account.
			new BalanceUtils(con).updateBalance(payment.getTime(), payment.getCid());

            systemAccountDelete(con, mid, system, payment.getTime(), payment.getSumm());
        }
    }

    protected void clearCanceledPayment(Connection con, int mid, int mpsId, MPSPayment payment) throws Exception
    {
        // Deletes a service-cancelled row and resets the in-memory status to NOT_PAYED, so a later
        // lookup in that month's table no longer finds the transaction.
        if (payment != null && payment.getStatus() == PAYMENT_CANCELED_BY_SERVICE)
        {
            String table = ServerUtils.getModuleMonthTableName("mps_payment", payment.getTime(), mid);
			PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE trans_id=? AND mps_id=?");
			ps.setString(1, payment.getTransId());
			ps.setInt(2, mpsId);
            ps.executeUpdate();
			
            payment.setStatus(PAYMENT_NOT_PAYED);
			payment.setLocalTime(new Date());
        }
    }

	/**
	 * Paged listing for one system. Only the table for dateFrom's month is read, so a range
	 * crossing months returns rows from that month alone. SQL errors are printed, and whatever was
	 * gathered is returned.
	 */
	public MPSPaymentList getPaymentList(Connection con, int mid, int mpsId, Date dateFrom, Date dateTo, int type, long gr, Page page)
	{
		List<MPSPayment> result = new LinkedList<MPSPayment>();
		int numberPayed = 0;
		BigDecimal totalPayed = BigDecimal.ZERO;
        String table = ServerUtils.getModuleMonthTableName("mps_payment", dateFrom, mid);

        if (ServerUtils.tableExists(con, table))
		{
			StringBuilder where = new StringBuilder(100);
            // With a group mask, the contract join is part of the shared clause because the group
            // filter needs contract.gr; otherwise it is added only to the row query below.
            if (gr != 0) {
                where.append(" LEFT JOIN contract ON pay.cid=contract.id ");
            }
            where.append(" WHERE mps_id=" + mpsId);
			
			if (dateFrom != null) {
				where.append(" AND TO_DAYS(pay.time)>=TO_DAYS('" + TimeUtils.formatSQLDate(dateFrom) + "')");
			}

			if (dateTo != null) {
				where.append(" AND TO_DAYS(pay.time)<=TO_DAYS('" + TimeUtils.formatSQLDate(dateTo) + "')");
			}
			
			// type CANCELED_BY_SERVICE selects both cancel statuses (2 and 3), PAYED selects
			// status 1, and any other value applies no status filter.
			if (type == MPSPaymentManager.PAYMENT_CANCELED_BY_SERVICE) {
				where.append(" AND pay.status>1");
			} else if (type == MPSPaymentManager.PAYMENT_PAYED) {
				where.append(" AND pay.status=1");
			}

            // A contract passes the group filter if any bit of gr is set in its groups; e.g. gr 5
            // and groups 4 give 4>0.
            if (gr != 0) {
                where.append(" AND ( (contract.gr&(").append(gr).append("))>0 ) ");
            }

			StringBuilder query = new StringBuilder("SELECT COUNT(pay.id), SUM(pay.summ) FROM ");
            query.append(table).append(" as pay").append(where);

			try
			{
				int records = 0;

				ResultSet rs = con.createStatement().executeQuery(query.toString());
				if (rs.next()) {
					records = rs.getInt(1);
				}
				rs.getStatement().close();

				// The count of all matching rows sets the page's record count.
				page.setRecordCount(records);
				
				// The second aggregate reuses the same clause with status=1 added, giving the paid
				// count and paid sum over the whole filter.
				query.append(" AND pay.status=1"); // payed

				rs = con.createStatement().executeQuery(query.toString());
				if (rs.next()) {
					numberPayed = rs.getInt(1);
					totalPayed = Utils.maskNull(rs.getBigDecimal(2));
				}
				rs.getStatement().close();

                query = new StringBuilder("SELECT pay.*, payment.comment, contract.title as contract_title FROM ");
                query.append(table).append(" as pay LEFT JOIN contract_payment as payment ON payment.id=pay.pid ");
                if (gr == 0) {
                    query.append(" LEFT JOIN contract ON pay.cid=contract.id");
                }
                query.append(where);
				
				// A page size of 0 or less returns all matching rows; otherwise LIMIT with the
				// first record number and the size selects the page.
				if (page.getPageSize() > 0) {
					query.append(" LIMIT ");
					query.append(page.getPageFirstRecordNumber());
					query.append(", ");
					query.append(page.getPageSize());
				}

				rs = con.createStatement().executeQuery(query.toString());
				
				while (rs.next()) {
					MPSPayment payment = getPaymentFromRS(rs);
					payment.setContract(rs.getString("contract_title"));
					payment.setComment(rs.getString("comment"));
					
					result.add(payment);
				}
				rs.getStatement().close();
			}
			catch(java.sql.SQLException ex)
			{
				ex.printStackTrace();
			}
		}

		return new MPSPaymentList(result, page, numberPayed, totalPayed);
	}

    /**
     * Rows for one calendar day of one system. Unlike the other listings it does not check that
     * the table exists, so a missing month table surfaces as an SQLException.
     */
    public final List<MPSPayment> getPaymentListForDay(Connection con, int mid, int mpsId, Calendar date) throws Exception
    {
        List<MPSPayment> result = new LinkedList<MPSPayment>();

        PreparedStatement ps = con.prepareStatement("SELECT * FROM " +
                ServerUtils.getModuleMonthTableName("mps_payment", date.getTime(), mid) +
                " WHERE mps_id=? AND TO_DAYS(time)=TO_DAYS(?)");
        ps.setInt(1, mpsId);
        ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date));
        ResultSet rs = ps.executeQuery();

        while (rs.next())
        {
            result.add(getPaymentFromRS(rs));
        }
        ps.close();

        return result;
    }

    public List<MPSPayment> getPaymentList(Connection con, int mid, int cid, int yy, int mm)
	{
	    // mm is 1-based, while GregorianCalendar months are 0-based, hence mm-1.
	    Date from = new GregorianCalendar(yy, mm-1, 1).getTime();

	    List<MPSPayment> result = new LinkedList<MPSPayment>();
        String table = ServerUtils.getModuleMonthTableName("mps_payment", from, mid);

        if (ServerUtils.tableExists(con, table))
		{
			try
			{
				// status>0 drops NOT_PAYED rows, so prepared but unbooked payments are not listed;
				// rows come back in id order.
				PreparedStatement ps = con.prepareStatement("SELECT pay.*, payment.comment FROM " + table + 
						" as pay LEFT JOIN contract_payment as payment ON payment.id=pay.pid WHERE pay.cid=? AND pay.status>0 ORDER BY pay.id");
				ps.setInt(1, cid);
				ResultSet rs = ps.executeQuery();
				while (rs.next())
				{
					MPSPayment payment = getPaymentFromRS(rs);
					String comment = rs.getString("comment");
					if (comment != null) {
						payment.setComment(comment);
					} else {
						payment.setComment("");
					}
					result.add(payment);
				}
				ps.close();
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	public List<MPSPayment> getPaymentList(Setup setup, Connection con, int mid, int mpsId, Calendar from, Calendar until, boolean onlyPayed)
	{
		Conf conf = (Conf) setup.getConfig(mid, Conf.class, null);
		return getPaymentList(con, mid, mpsId, conf, from, until, onlyPayed);
	}

    /**
     * Reads only the table for from's month. onlyPayed keeps status 1; otherwise every booked or
     * cancelled row (status>0) is kept.
     */
    public List<MPSPayment> getPaymentList(Connection con, int mid, int mpsId, Conf conf, Calendar from, Calendar until, boolean onlyPayed)
    {
        List<MPSPayment> result = new LinkedList<MPSPayment>();
        String table = ServerUtils.getModuleMonthTableName("mps_payment", from.getTime(), mid);

        if (ServerUtils.tableExists(con, table))
		{
			try
			{
				PreparedStatement ps = con.prepareStatement("SELECT pay.*, payment.comment FROM " + table +
						" as pay LEFT JOIN contract_payment as payment ON payment.id=pay.pid WHERE mps_id=? AND "
						+ "TO_DAYS(time)>=TO_DAYS(?) AND TO_DAYS(time)<=TO_DAYS(?)" + (onlyPayed ? " AND status=1" : " AND status>0"));
                ps.setInt(1, mpsId);
				ps.setDate(2, TimeUtils.convertCalendarToSqlDate(from));
				ps.setDate(3, TimeUtils.convertCalendarToSqlDate(until));
				ResultSet rs = ps.executeQuery();

                while (rs.next())
                {
                    MPSPayment payment = getPaymentFromRS(rs);

					String comment = rs.getString("comment");
					// Rows whose pid no longer resolves to a contract payment, or never did, get
					// the system title as their comment.
					if (comment == null) {
						comment = conf.mpsSystems[mpsId - 1].title;
					}
					payment.setComment(comment);
					
                    result.add(payment);
                }
                ps.close();

			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
		}

        return result;
    }

	/**
	 * Maps one row of a monthly table; the column names must match the CREATE TABLE in getTable.
	 */
	protected final MPSPayment getPaymentFromRS(ResultSet rs) throws SQLException {
		MPSPayment result = new MPSPayment();
		result.setId(rs.getInt("id"));
		result.setCid(rs.getInt("cid"));
		result.setPaymentId(rs.getInt("pid"));
		result.setStatus(rs.getInt("status"));
		result.setSumm(rs.getBigDecimal("summ"));
		result.setTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("time")));
		result.setLocalTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("local_time")));
		result.setTransId(rs.getString("trans_id"));
        result.setRawNumber(rs.getString("rawNumber"));
        result.setType(rs.getInt("type"));
		return result;
	}

	protected Contract actionCheck(MPSRequest request) throws MPSException
	{
		Contract contract =findContract(request.con, request.mid, request.system, request.number, request.type);

		// A contract that cannot be found, or that fails the allow filters in findContract, yields
		// ERROR_MPS_CONTRACT_NOTFOUND.
		if (contract == null) {
			throw new MPSException(ERROR_MPS_CONTRACT_NOTFOUND, "Договор не найден");
		}
	
		return contract;
	}

	public static ProcessRegister processRegister(int mpsId, String file, String fileName, Calendar from, Calendar until, Setup setup, Connection con, int mid) 
    		throws BaseException
    {
        // Uses a new handler from getInstance rather than the shared one from managerMap, so no
        // lock is taken here.
        MPSPaymentManager man = getInstance(mpsId, setup, mid);
        Conf conf = (Conf) setup.getConfig(mid, Conf.class, null);

        return man.processRegister(man, con, mid, mpsId, conf, file, from, until);
    }

    /**
	 * Парсинг реестра при помощи паттерна
	 * @param system
	 * @param fileString
	 */
	protected final List<MPSPayment> getPaymentListFromFileByConfig(Conf.MPSSystem system, String fileString)
	{
		return getPaymentListFromFileByPattern(system.registerPattern, system.registerPatternOrder, system.registerTimeFormat, system.osmpPrefix, fileString);
	}
	
	/**
	 * Парсинг реестра при помощи паттерна
	 * @param pattern
	 * @param fileString
	 */
	protected final List<MPSPayment> getPaymentListFromFileByPattern(Pattern pattern, Map<String, Integer> patternOrder, String timeFormat, boolean osmpPrefix, String fileString)
	{
		List<MPSPayment> result = new ArrayList<MPSPayment>();

		Matcher match = pattern.matcher(fileString);

		// transId, time, account and sum must be present in patternOrder, because unboxing a
		// missing entry throws. type is optional, and a value of 0 or below means there is no type
		// group.
		int orderTransId = patternOrder.get("transId").intValue();
		int orderTime = patternOrder.get("time").intValue();
		int orderAccount = patternOrder.get("account").intValue();
		Integer orderType = patternOrder.get("type");
		int orderSum = patternOrder.get("sum").intValue();

		// Each find is one register entry; text between matches is skipped.
		while (match.find()) {
			MPSPayment payment = new MPSPayment();
			payment.setTransId(Utils.parseLong(match.group(orderTransId), 0));
			payment.setTime(TimeUtils.parseDate(match.group(orderTime), timeFormat));
            String number = match.group(orderAccount);
            int type;
            // With osmpPrefix, an account such as 2_12345 splits into type 2 and number 12345; the
            // leading digit is read with getNumericValue.
            if (osmpPrefix && number != null && number.length() > 1 && number.charAt(1) == '_' && Character.isDigit(
                    (type = number.charAt(0))
            )) {
                payment.setType(Character.getNumericValue(type));
                payment.setNumber(number.substring(2));
            } else {
                if (orderType != null && orderType > 0) {
                    payment.setType(Utils.parseInt(match.group(orderType)));
                }
                payment.setNumber(number);
            }

            // rawNumber always keeps the account as written in the file, prefix included.
            payment.setRawNumber(number);
			// An unparsable sum becomes 0 rather than failing the whole register.
			payment.setSumm(Utils.parseBigDecimal(match.group(orderSum), BigDecimal.ZERO));
			payment.setStatus(PAYMENT_PAYED);
			
			result.add(payment);
		}

		return result;
	}
	
	protected ProcessRegister processRegister(MPSPaymentManager paymentManager, Connection con, int mid, int mpsId, Conf conf, String fileString, Calendar from,
					Calendar until) throws BaseException
	{
		ProcessRegister processRegister = new ProcessRegister();
		Conf.MPSSystem system = conf.mpsSystems[mpsId - 1];

		//Список платежей из БД
		List<MPSPayment> dbPaymentList = getPaymentList(con, mid, mpsId, conf, from, until, false);

		List<MPSPayment> exPaymentList;

		// A configured pattern with a non-empty order map takes precedence over the protocol's own
		// file parser.
		if (system.registerPattern != null && system.registerPatternOrder != null && system.registerPatternOrder.size() > 0) {
			//Список платежей из файла по шаблону из конфигурации
			exPaymentList = getPaymentListFromFileByConfig(system, fileString);
		} else {
			//Список платежей из файла
			exPaymentList = getPaymentListFromFile(system, fileString);
		}

		// A null list from getPaymentListFromFile means the protocol has no register support.
		if (exPaymentList == null) {
			throw new BaseException("error: Сверка платежей для данного протокола не поддерживается");
		}

		// если задано, проверим поиском аккаунты в регистрируемых платежах
		boolean checkAccount = system.registerCheckAccount;

        // With registerCheckAccount, each register entry gets the contract id found from its raw
        // number, so account mismatches can be detected below. Entries with no contract found keep
        // their cid unchanged.
        for (MPSPayment exPayment : exPaymentList) {
            String number = exPayment.getRawNumber();
            int type;

            // The prefix is split from the raw number again here, so entries from either parser
            // are searched the same way.
            if (system.osmpPrefix && number != null && number.length() > 1 && number.charAt(1) == '_' && Character.isDigit(
					(type = number.charAt(0))
			)) {
                type = Character.getNumericValue(type);
                number = number.substring(2);
            } else {
                type = exPayment.getType();
            }

            if (checkAccount) {
                Contract contract = paymentManager.findContract(con, mid, system, number, type);
                if (contract != null) {
                    exPayment.setCid(contract.getId());
                }
			}
		}

		//extraPayments contains payments missed from exPaymentList
		for (MPSPayment dbPayment : dbPaymentList) {
			// Each stored payment is matched to the first register entry with the same transaction
			// id, and that entry is removed so it cannot match twice. A differing sum, or a
			// differing cid under checkAccount, puts both payments into differing. A match whose
			// stored status is not PAYED goes to cancelled; otherwise the pair reconciles
			// silently.
			boolean find = false;

			for (int i = 0; i < exPaymentList.size(); i++) {
				final MPSPayment regPayment = exPaymentList.get(i);
				if (regPayment.getTransId().equals(dbPayment.getTransId())) {
					if (regPayment.getSumm().compareTo(dbPayment.getSumm()) != 0
							|| (checkAccount && regPayment.getCid() != dbPayment.getCid()) //Идентификатор не равен
							) {
						processRegister.getDifferingPayments().add(regPayment);
						processRegister.getDifferingPayments().add(dbPayment);
						exPaymentList.remove(i);
						find = true;
					} else
					// ok
					if (dbPayment.getStatus() != MPSPaymentManager.PAYMENT_PAYED) {
						processRegister.getCancelledPayments().add(dbPayment);
						exPaymentList.remove(i);
						find = true;
					} else {
						exPaymentList.remove(i);
						find = true;
					}
					break;
				}
			}
			// A stored paid payment absent from the register is extra; unmatched stored payments
			// with any other status are not reported.
			if (!find && dbPayment.getStatus() == MPSPaymentManager.PAYMENT_PAYED) {
				processRegister.getExtraPayments().add(dbPayment);
			}
		}

		// платежи из реестра, не найденные в БД
		for (MPSPayment payment : exPaymentList) {

			// Register entries still left were never stored. Each is looked up by its split number
			// and type, and gets cid -1 and the placeholder title when no contract is found.
			Contract contract = findContract(con, mid, system, payment.getNumber(), payment.getType());
			
			if (contract != null) {
				payment.setCid(contract.getId());
				payment.setContract(contract.getTitle());
			} else {
				payment.setCid(-1);
				payment.setContract("не найден");
			}
		}

        // Titles for extra and cancelled payments are fetched through one prepared statement and a
        // shared cache.
        HashMap<Integer, String> contractTitles =  new HashMap<Integer, String>(512);
        PreparedStatement getContractTitlePS = null;
        try {
            getContractTitlePS = con.prepareStatement("SELECT title FROM contract WHERE id=?");
        } catch (SQLException e) {
            e.printStackTrace();
        }
		for (MPSPayment payment : processRegister.getExtraPayments() ) {
            payment.setContract(getContractTitle(contractTitles, getContractTitlePS, payment.getCid()));
        }
		for (MPSPayment payment : processRegister.getCancelledPayments() ) {
			payment.setContract(getContractTitle(contractTitles, getContractTitlePS, payment.getCid()));
		}

		// The register entries still unmatched become the missing list.
		processRegister.setMissingPayments(exPaymentList);
		
		return processRegister;
	}

    /**
     * Cancels register-reviewed payments. For each child element with time and trans_id
     * attributes, the linked contract payment is deleted with an event, the row is set to status 2
     * and the contract balance is recomputed.
     */
    public void reviseCancelPayments(Connection con, int mid, int mpsId, Document payments) throws SQLException {
        try {
            HashMap<Date, PreparedStatement> selectPSs =  new HashMap<Date, PreparedStatement>();
            HashMap<Date, PreparedStatement> updatePSs =  new HashMap<Date, PreparedStatement>();

            BalanceUtils bu = new BalanceUtils(con);
            PaymentManager man = new PaymentManager(con);

            NodeList nodeList = payments.getDocumentElement().getChildNodes();

            int l = nodeList.getLength();

            for (int i = 0; i < l; i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                Element payment = (Element) node;

                Date time = TimeUtils.convertStringToDate(payment.getAttribute("time"), "dd.MM.yyyy HH:mm:ss");
                String transId = payment.getAttribute("trans_id");

                // Statements are cached per exact time value, not per month, so each distinct time
                // prepares its own pair.
                PreparedStatement selectPS = selectPSs.get(time);

                if (selectPS == null) {
                    selectPS = con.prepareStatement("SELECT pid FROM " + ServerUtils.getModuleMonthTableName("mps_payment", time, mid) + " WHERE mps_id=" + mpsId + " AND trans_id=?");
                    selectPSs.put(time, selectPS);
                }

                PreparedStatement updatePS = updatePSs.get(time);

                if (updatePS == null) {
                    updatePS = con.prepareStatement("UPDATE " + ServerUtils.getModuleMonthTableName("mps_payment", time, mid) + " SET status=2 WHERE mps_id=" + mpsId + " AND trans_id=?");
                    updatePSs.put(time, updatePS);
                }

                selectPS.setString(1, transId);
                updatePS.setString(1, transId);

                // With no matching row, pid stays 0 and the status update matches nothing.
                int pid = 0;

                ResultSet rs = selectPS.executeQuery();
                if (rs.next()) {
                    pid = rs.getInt("pid");
                }

                Payment pay = man.getPaymentByID(pid);
                if (pay != null) {
                    man.deletePayment(pid);
                    EventProcessor.getProcessor().addEvent(new PaymentDeletedEvent(0, pay));
                }

                // The status is updated whether or not a contract payment existed.
                updatePS.executeUpdate();

                if (pay != null) {
                    bu.updateBalance(pay.getPaymentDate(), pay.getContractID());
                }
            }

            updatePSs.clear();
            selectPSs.clear();

        }
        catch(SQLException e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Books each element as a new payment through addPayment with an empty comment. A failure on
     * one element is printed and the loop goes on; the last failure is thrown once every element
     * has been tried.
     */
    public void reviseAddPayments(Connection con, int mid, int mpsId, Setup setup, Document payments) throws Exception {
        Conf conf = (Conf) setup.getConfig(mid, Conf.class, null);

        NodeList nodeList = payments.getDocumentElement().getChildNodes();

        int l = nodeList.getLength();
        // error is a sentinel default; the identity test below catches only the case where
        // parseBigDecimal hands back this very object.
        BigDecimal error = new BigDecimal(-1);
        Exception failure = null;
        for (int i = 0; i < l; i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element payment = (Element) node;

            String transId = payment.getAttribute("trans_id");
            // cid defaults to -1, which makes addPayment return null without booking when
            // paymentType is set.
            int cid = Utils.parseInt(payment.getAttribute("cid"), -1);
            BigDecimal summ = Utils.parseBigDecimal(payment.getAttribute("summ"), error);
            Date time = TimeUtils.convertStringToDate(payment.getAttribute("time"), "dd.MM.yyyy HH:mm:ss");
            String rawNumber = payment.getAttribute("rawNumber");
            int type = Utils.parseInt(payment.getAttribute("type"), 0);

            try {
                if (summ == error) {
                    throw new BaseException("Неверная сумма платежа " + transId);
                }
                // An empty comment makes the payment comment start with a space before the
                // transaction id.
                addPayment(con, mid, mpsId, conf.mpsSystems[mpsId - 1], cid, time, summ, transId, rawNumber, type, "");
            } catch (Exception e) {
                e.printStackTrace();
                failure = e;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Restores register payments. It reuses the contract payment named by pid when that exists, or
     * else creates one dated now with the system title and a restored-from-register note. The row
     * is then set to status 1, with the register time and the payment's id.
     */
    public void reviseRestorePayments(final Connection con, final int mid, final int mpsId, final Setup setup, final Document payments) throws SQLException {
        try {
            Conf conf = (Conf) setup.getConfig(mid, Conf.class, null);
            Conf.MPSSystem system = conf.mpsSystems[mpsId - 1];

            HashMap<Date, PreparedStatement> updatePSs =  new HashMap<Date, PreparedStatement>();
            PaymentManager man = new PaymentManager(con);
            Date now = new Date();
            final NodeList nodeList = payments.getDocumentElement().getChildNodes();

            final int l = nodeList.getLength();

            for (int i = 0; i < l; i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                Element paymentEl = (Element) node;

                String transId = paymentEl.getAttribute("trans_id");
                int cid = Utils.parseInt(paymentEl.getAttribute("cid"), -1);
                int pid = Utils.parseInt(paymentEl.getAttribute("pid"), -1);
                // A missing or bad sum restores as 0, and the time is read with parseDate here
                // rather than convertStringToDate.
                BigDecimal summ = Utils.parseBigDecimal(paymentEl.getAttribute("summ"), BigDecimal.ZERO);
                Date time = TimeUtils.parseDate(paymentEl.getAttribute("time"), "dd.MM.yyyy HH:mm:ss");

                // Statements are cached per exact time value, as in reviseCancelPayments.
                PreparedStatement updatePS = updatePSs.get(time);

                if (updatePS == null) {
                    updatePS = con.prepareStatement("UPDATE " + ServerUtils.getModuleMonthTableName("mps_payment", time, mid) + " SET status=1, time=?, local_time=?, pid=? WHERE mps_id=" + mpsId + " AND trans_id=?");
                    updatePSs.put(time, updatePS);
                }

                Payment payment = man.getPaymentByID(pid);
                if(payment == null) {
                    payment = new Payment();
                    payment.setContractID(cid);
                    payment.setSumma(summ);

                    payment.setDate(now);

                    payment.setComment(system.title + ". Восстановлен из реестра");
                    payment.setUserID(0);
                    payment.setPaymentTypeID(system.paymentType);

                    man.updatePayment(payment);
                    EventProcessor.getProcessor().addEvent(new PaymentEvent(0, payment));
                }

                updatePS.setTimestamp(1, TimeUtils.convertDateToTimestamp(time));
                updatePS.setTimestamp(2, TimeUtils.convertDateToTimestamp(now));
                updatePS.setInt(3, payment.getID());
                updatePS.setString(4, transId);
                updatePS.executeUpdate();

            }
        }
        catch(SQLException e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Register parser used by processRegister when no pattern is configured; returning null marks
     * register reconciliation as unsupported.
     */
    protected abstract List<MPSPayment> getPaymentListFromFile(Conf.MPSSystem system, String fileString);

    public int getUserLogin(Connection con, int mid, int cid)
    {
        int result = 0;

        try
        {
            // Returns the login id for the contract, or 0 when there is none or the query fails;
            // if several rows exist, the last one read wins.
            ResultSet rs = con.createStatement().executeQuery("SELECT id FROM mps_login_" + mid + " WHERE cid=" + cid);
            while (rs.next())
            {
                result = rs.getInt(1);
            }
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Возвращает логин по шаблону
     * @param setup
     * @param con
     * @param mid
     * @param cid
     * @return
     */
    public String getUserLoginFormatted(Setup setup, Connection con, int mid, int cid)
    {
        Conf conf = (Conf) setup.getConfig(mid, Conf.class, null);
        int result = this.getUserLogin(con, mid, cid);
        if(result != 0)
        {
            // mpsLoginFormat is a DecimalFormat pattern; e.g. 000000 turns 42 into 000042. Without
            // it the plain number is returned, and null is returned when the contract has no
            // login.
            String format = conf.mpsLoginFormat;
            if(format != null)
                return new DecimalFormat(format).format(result);
            else
                return String.valueOf(result);
        }
        else
            return null;

    }

	public void setUserLogin(Setup setup, Connection con, int mid, int cid, String _login) throws BaseException
	{
		Conf conf = (Conf) setup.getConfig(mid, Conf.class, null);
		int login = 0;
		try {
			// Any text that is not a plain int is rejected, including values beyond the int range.
			login = Integer.parseInt(_login);
		} catch (NumberFormatException e) {
			throw new BaseException("Номер должен быть целым числом больше нуля и меньше 2147483647");
		}

        String format = conf.mpsLoginFormat;
        if(format != null) {
            // The formatted login is what mpsLoginPattern is tested against, using find, so a
            // partial match is enough.
            _login = new DecimalFormat(format).format(login);
        }

        Pattern pat = conf.mpsLoginPattern;
        if(pat != null && !pat.matcher(_login).find()) {
            throw new BaseException(conf.mpsLoginFormatErrorMessage);
        }

		// Positivity is checked after the pattern, so zero or negative numbers that pass the
		// pattern are still refused here.
		if(login <= 0)
			throw new BaseException("Номер должен быть больше нуля");

		String table = "mps_login_" + mid;

		try
		{
			// An id already held by another contract is refused, and one already held by this
			// contract changes nothing. Otherwise the contract's old login is removed and the new
			// one inserted.
			ResultSet rs = con.createStatement().executeQuery("SELECT cid FROM " + table + " WHERE id=" + login);
			if (rs.next())
			{
				if(rs.getInt("cid") != cid)
					throw new BaseException("Такой номер уже есть");
			}
			else
			{
				con.createStatement().executeUpdate("DELETE FROM " + table + " WHERE cid=" + cid);
				con.createStatement().executeUpdate("INSERT INTO " + table + " (cid, id) VALUES (" + cid + ", " + login + ")");
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new BaseException("Ошибка сохранения номера");
		}
    }

    /**
     * Default character encoding; subclasses can override it.
     */
    public String getEncoding() {
        return "windows-1251";
    }

	// Constructors
	
	protected MPSPaymentManager() {
        // Each handler owns one namespace-aware DocumentBuilder.
        DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
        dFactory.setNamespaceAware(true);
        // внешние сущности и DTD не загружаются
        try {
            // External general and parameter entities and external DTD loading are switched off. A
            // parser that lacks a feature only logs a warning, and the builder is still created.
            dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            log.warn(e.getMessage(), e);
        }
        DocumentBuilder db;
        try {
            db = dFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // If the builder cannot be created, documentBuilder stays null for this handler.
            db = null;
            e.printStackTrace();
        }
        documentBuilder = db;
    }

	// Static

	public static void init(final Setup setup)
    {
        // Must run before processRequest, because it fills managerMap with one shared handler per
        // protocol. Three of these handlers receive the configured private key.
        PrivateKey privateKey = Conf.getPrivateKey(setup, null);

		managerMap.put(Conf.Protocol.cp, new CPPaymentManager());
		managerMap.put(Conf.Protocol.osmp, new OSMPPaymentManager());
        managerMap.put(Conf.Protocol.sb, new SBPaymentManager());
		managerMap.put(Conf.Protocol.xplat, new XPlatPaymentManager());
		managerMap.put(Conf.Protocol.eport, new EPortPaymentManager(privateKey));
		managerMap.put(Conf.Protocol.rapida, new RapidaPaymentManager());
		managerMap.put(Conf.Protocol.empay, new EmpayPaymentManager());
		managerMap.put(Conf.Protocol.pegas, new PegasPaymentManager());
		managerMap.put(Conf.Protocol.comepay, new ComepayPaymentManager());
		managerMap.put(Conf.Protocol.sfoura, new SfourAlternativePaymentManager());
		managerMap.put(Conf.Protocol.mgpe, new GenericOSMPPaymentManager.MGPEPaymentManager());
		managerMap.put(Conf.Protocol.erc, new GenericOSMPPaymentManager.ERCPaymentManager());
		managerMap.put(Conf.Protocol.colomna, new ColomnaPaymentManager());
		managerMap.put(Conf.Protocol.optimaplus, new OptimaPlusPaymentManager(privateKey));
		managerMap.put(Conf.Protocol.elecsnet, new ElecsnetPaymentManager(privateKey));

	}

	protected final String getComment(Conf conf, Connection con, Contract contract) {
		// Fills $CONTRACT with the contract title and $COMMENT with the contract comment in the
		// configured template, then formats the result with BGMacrosFormat. Any formatting failure
		// yields an empty comment.
		String comment = patternComment.matcher(patternContract.matcher(conf.comment).replaceAll(contract.getTitle())).replaceAll(contract.getComment());
		try {
			return new BGMacrosFormat(con, 0, contract).format(comment);
		} catch (Exception e) {
			return "";
		}
	}

	protected void systemAccountAdd(Connection con, Conf.MPSSystem system, Date time, BigDecimal summ) {
		// Only systems with both an account service and their own contract are touched. The amount
		// is added to that contract's account for the service as a float, and the balance is
		// recomputed.
		if (system.accountServiceId > 0 && system.cid > 0) {
			BalanceUtils bu = new BalanceUtils(con);
			bu.addContractAccount(system.cid, time, system.accountServiceId, summ.floatValue());
			bu.updateBalance(time, system.cid);
		}
	}

	protected void systemAccountDelete(Connection con, int mid, Conf.MPSSystem system, Date time, BigDecimal summ) {
		if (system.accountServiceId > 0 && system.cid > 0) {
			try {
				Calendar cal = new GregorianCalendar();
				cal.setTime(time);

				// Subtracts from the account row for the year and month of time. A missing row is
				// only warned about and SQL errors are only logged; the balance is recomputed
				// either way.
				PreparedStatement ps = con.prepareStatement("UPDATE contract_account SET summa=summa-? WHERE  cid=? AND sid=? AND yy=? AND mm=?");
				ps.setBigDecimal(1, summ);
				ps.setInt(2, system.cid);
				ps.setInt(3, system.accountServiceId);
				ps.setInt(4, cal.get(Calendar.YEAR));
				ps.setInt(5, cal.get(Calendar.MONTH) + 1);

				if (ps.executeUpdate() < 1) {
					log.warn("Null account on cancel system account");
				}

			} catch (SQLException ex) {
				log.error("SQLException", ex);
			}

			BalanceUtils bu = new BalanceUtils(con);
			bu.updateBalance(time, system.cid);
		}
	}

	protected Map<String, String> getResponseAttributes(Connection con, Conf.MPSSystem system, MPSResponse response) {
		// Returns an empty map unless the system has response attributes and the response has both
		// a contract and a transaction id.
		if (system == null || system.responseAttributes == null || response.contract == null || response.transId == null) {
			return Collections.emptyMap();
		}

		Map<String, String> result = new HashMap<String, String>();

		try {
			BGMacrosFormat format = new BGMacrosFormat(con, 0, response.contract);

			// Each attribute value is a macro template formatted for the contract. One that fails
			// is logged and left out, and the others are kept.
			for (Map.Entry<String, String> e : system.responseAttributes.entrySet()) {
				try {
					result.put(e.getKey(), format.format(e.getValue()));
				} catch (Exception ex) {
					log.error(ex.getMessage(), ex);
				}
			}

		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}

		return result;
	}

	/**
	 * Result of the paged getPaymentList: the page's rows, plus the count and sum of paid rows
	 * over the whole filter rather than just this page.
	 */
	public final class MPSPaymentList
	{
		public final List<MPSPayment> paymentList;
		public final Page page;
		public final int numberPayed;
		public final BigDecimal totalPayed;

		public MPSPaymentList(List<MPSPayment> paymentList, Page page, int numberPayed, BigDecimal totalPayed)
		{
			this.page = page;
			this.paymentList = paymentList;
			this.numberPayed = numberPayed;
			this.totalPayed = totalPayed;
		}
	}

}
