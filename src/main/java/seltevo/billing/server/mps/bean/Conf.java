/*
 * Turns the module's mps.N.* settings into one settings object per payment system, plus global
 * options for the mps_login identifier format. The constructor walks N upward from 1 while
 * mps.N.protocol exists. For an enabled system it gathers search rules into parallel lists and
 * builds a full MPSSystem, which also reads flags, register parsing options and the counterparty's
 * RSA public key. Disabled systems, and systems whose settings fail to load, get a reduced
 * MPSSystem with every feature off. A static helper fetches a private key from a JKS keystore
 * file.
 */
package seltevo.billing.server.mps.bean;

import seltevo.billing.server.util.Config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

import java.util.Base64;

/**
 * Конфигурация модуля.
 */
public final class Conf extends Config {
	@SuppressWarnings("all")
	public enum Protocol {
		/**
		 * Constructor arguments are, in order, authBySign, needPrepare and canBlockPayment, and
		 * omitted ones become false: xplat(true, true) can prepare but cannot block, while
		 * rapida(false) has all three flags false.
		 */
		osmp(false, false, true), cp(false, false, true), xplat(true, true), eport(true, false, true), rapida(false), empay(false), pegas(false), comepay(false), sfoura(true, true, true), mgpe(false, false, true),
		erc(false, false, true), colomna(false, false, true), sb(false, false, true), optimaplus(true, false, false), elecsnet(true, false, false);

		/**
		 * "cyberplat" is accepted as an alias of cp; any other name must match a constant exactly,
		 * or valueOf throws IllegalArgumentException (NullPointerException for a null name).
		 */
		public static Protocol get(String name) {
			if ("cyberplat".equals(name)) name = "cp";
			return valueOf(name);
		}

		/**
		 * Возвращает true, если для авторизации необходимо проверять подпись.
		 */
		public final boolean isAuthBySign() {
			return authBySign;
		}

		/**
		 * Set by every constructor; true means a signature must be checked during authorization.
		 */
		private final boolean authBySign;
		private final boolean needPrepare;
		/**
		 * true, если протокол поддерживает "списание на транзите".
		 */
		private final boolean canBlockPayment;

		/**
		 * Возвращает true, если протокол поддерживает операцию подготовки к оплате 'prepare'.
		 */
		public final boolean isNeedPrepare() {
			return needPrepare;
		}

		public final boolean isCanBlockPayment() {
			return canBlockPayment;
		}

		/**
		 * @param authBySign true - если для авторизации надо проверять подпись
		 */
		Protocol(boolean authBySign) {
			this.authBySign = authBySign;
			this.needPrepare = false;
			this.canBlockPayment = false;

		}

		/**
		 * @param authBySign  true - если для авторизации надо проверять подпись
		 * @param isNeedCheck true - если протокол поддерживает подготовку платежа
		 */
		Protocol(boolean authBySign, boolean isNeedCheck) {
			this.authBySign = authBySign;
			this.needPrepare = isNeedCheck;
			this.canBlockPayment = false;

		}

		/**
		 * @param authBySign      true - если для авторизации надо проверять подпись
		 * @param isNeedCheck     true - если протокол поддерживает подготовку платежа
		 * @param canBlockPayment true - если протокол поддерживает "списание на транзите"
		 */
		Protocol(boolean authBySign, boolean isNeedCheck, boolean canBlockPayment) {
			this.authBySign = authBySign;
			this.needPrepare = isNeedCheck;
			this.canBlockPayment = canBlockPayment;

		}
	}

	/**
	 * Тип поиска лицевого счёта
	 */
	@SuppressWarnings("all")
	public enum SearchType {
		none,
		mps_login,
		contract,
		login,
		voice,
		email,
		phone,
		parameter;

		/**
		 * Unknown names make valueOf throw; in the Conf constructor that exception is caught and
		 * the whole system is downgraded to its reduced, disabled form.
		 */
		public static SearchType get(String name) {
			return valueOf(name);
		}
	}

	/**
	 * Настройки одной платежной системы
	 */
	public class MPSSystem {
		/**
		 * true - включен, false - выключен
		 */
		public final boolean mode;

		/**
		 * тип поиска лицевого счёта
		 */
		public final SearchType searchTypes[];

		/**
		 * идентификаторы модулей поиска
		 */
		public final int searchTypeMids[];

		/**
		 * идентификаторы параметров поиска
		 */
		public final int searchTypePids[];

		/**
		 * выражение для поиска
		 */
		public final Pattern searchTypePattern[];

		/**
		 * строка для подстановки при поиске
		 */
		public final String searchTypeReplace[];

		/**
		 * Логин для авторизации
		 */
		public final String login;

		/**
		 * Пароль для авторизации
		 */
		public final String password;

		/**
		 * Протокол
		 */
		public final Protocol protocol;

		/**
		 * Использовать сертификат
		 */
		public final boolean certificateNeed;

		/**
		 * Чужой серверный ключ
		 */
		public final PublicKey publicKey;

		/**
		 * Время процедуры платежа
		 */
		public final int payTime;

		/**
		 * Отступ времени у контрагента
		 */
		public final int timeOffset;

		/**
		 * способ приёма платежей обычно "Платёжная система"
		 */
		public final String title;

		/**
		 * Маски разрешённых групп договоров
		 */
		public final long allowContractGroups[];
		/**
		 * Контракт паттерн регулярное выражение - разрешённые диапазоны
		 */
		public final Pattern allowContractPattern[];

		/**
		 * Read from mps.N.pid, default 0.
		 */
		public final int paymentType;

		public final String secret;
		public final String secretResponse;

		public final boolean osmpPrefix;
		public final boolean extPayOnCheck;
		public final boolean extNoBaseAuth;
		public final boolean extAddBalanceInfo;
		public final boolean extEportPayTime;
		public final boolean extDontCheckTransId;
		public final boolean extPaymentSystemTime;
		public final boolean extDontCheckSum;
		public final boolean extSfourComment;

		public final Pattern registerPattern;
		public final Map<String, Integer> registerPatternOrder;
		public final String registerTimeFormat;
		public final boolean registerCheckAccount;

		public final int cid;

		/**
		 * ID услуги подключения
		 */
		public final int accountServiceId;

		public final boolean testMode;
		public final Pattern numberPattern;

		public final ParameterMap responseAttributes;

		/**
		 * Reduced form for disabled or misconfigured systems: mode is false and search arrays,
		 * key, register pattern and response attributes are null, so callers must check mode
		 * before using them; protocol may be null here, and registerTimeFormat stays null instead
		 * of taking the full constructor's default.
		 */
		public MPSSystem(ModuleSetup setup, int i, Protocol protocol) {
			mode = false;
			searchTypeMids = null;
			searchTypePids = null;
			searchTypePattern = null;
			searchTypeReplace = null;
			searchTypes = null;
			publicKey = null;
			certificateNeed = (setup.getInt("mps." + i + ".cert", 0) == 1);
			login = setup.get("mps." + i + ".login", null);
			password = setup.get("mps." + i + ".passw", null);
			paymentType = setup.getInt("mps." + i + ".pid", 0);
			this.payTime = setup.getInt("mps." + i + ".paytime", 0);
			this.protocol = protocol;
			this.timeOffset = setup.getInt("mps." + i + ".timeoffset", 0);
			title = setup.get("mps." + i + ".title", "Платежная система");
			allowContractGroups = null;
			allowContractPattern = null;
			secret = setup.get("mps." + i + ".secret", "SECRET_PLACEHOLDER");
			secretResponse = setup.get("mps." + i + ".secret.response", "SECRET_RESPONSE_PLACEHOLDER");

			osmpPrefix = false;
			extPayOnCheck = false;
			extNoBaseAuth = false;
			extAddBalanceInfo = false;
			extEportPayTime = false;
			extDontCheckTransId = false;
			extPaymentSystemTime = false;
			extDontCheckSum = false;
			extSfourComment = false;

			registerPattern = null;
			registerPatternOrder = null;
			registerTimeFormat = null;
			registerCheckAccount = false;

			testMode = false;
			numberPattern = null;
			cid = -1;
			accountServiceId = -1;
			responseAttributes = null;
		}

		/**
		 * Full form, built only for enabled systems; exceptions from protocol lookup or key
		 * parsing propagate to the Conf constructor, which then substitutes the reduced form.
		 */
		public MPSSystem(SearchType[] searchTypes, int[] searchTypeMids, int[] searchTypePids, Pattern[] searchTypePattern, String[] searchTypeReplace, boolean mode, int i,
		                 ModuleSetup setup, String protocol, Pattern[] allowContractPattern, long[] allowContractGroups, int cid, int accountServiceId)
				throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
			this.searchTypeMids = searchTypeMids;
			this.searchTypePids = searchTypePids;
			this.searchTypePattern = searchTypePattern;
			this.searchTypeReplace = searchTypeReplace;
			this.searchTypes = searchTypes;
			this.mode = mode;
			certificateNeed = (setup.getInt("mps." + i + ".cert", 0) == 1);
			login = setup.get("mps." + i + ".login", null);
			password = setup.get("mps." + i + ".passw", null);
			paymentType = setup.getInt("mps." + i + ".pid", 0);
			this.protocol = Protocol.get(protocol);
			this.payTime = setup.getInt("mps." + i + ".paytime", 0);
			this.timeOffset = setup.getInt("mps." + i + ".timeoffset", 0);
			title = setup.get("mps." + i + ".title", "Платежная система");
			this.allowContractGroups = allowContractGroups;
			this.allowContractPattern = allowContractPattern;
			secret = setup.get("mps." + i + ".secret", "SECRET_PLACEHOLDER");
			secretResponse = setup.get("mps." + i + ".secret.response", "SECRET_RESPONSE_PLACEHOLDER");

			// Flags are found by substring search in one free-form string, so
			// "payOnCheck,dontCheckSum" turns on those two, and any "1" anywhere in the value
			// turns on osmpPrefix.
			String ext = setup.get("mps." + i + ".protocol.ext", "");
			osmpPrefix = ext.contains("1") || ext.contains("osmpPrefix");
			extPayOnCheck = ext.contains("payOnCheck");
			extNoBaseAuth = ext.contains("noBaseAuth");
			extAddBalanceInfo = ext.contains("addBalanceInfo");
			extEportPayTime = ext.contains("eportPayTime");
			extDontCheckTransId = ext.contains("dontCheckTransId");
			extPaymentSystemTime = ext.contains("paymentSystemTime");
			extDontCheckSum = ext.contains("dontCheckSum");
			extSfourComment = ext.contains("sfourComment");

			// A bad register regex is logged and leaves registerPattern null, yet
			// registerPatternOrder is still filled.
			final String _registerPattern = setup.get("mps." + i + ".register.pattern", null);
			if (Utils.notBlankString(_registerPattern)) {
				Pattern tempPattern;
				try {
					tempPattern = _registerPattern != null ? Pattern.compile(_registerPattern, Pattern.MULTILINE) : null;
				} catch (Exception e) {
					tempPattern = null;
					log.error(e.getMessage(), e);
				}
				this.registerPattern = tempPattern;
				this.registerPatternOrder = new HashMap<>();
				for (String param : Utils.toList(setup.get("mps." + i + ".register.patternOrder", ""))) {
					if (Utils.notBlankString(param)) {
						// Each entry is "name:index" with optional spaces around the colon and at
						// most one split: "date : 3" stores date -> 3; entries without a colon are
						// logged and skipped.
						String _param[] = param.split("\\s*:\\s*", 2);
						if (_param.length != 2) {
							log.error("Error in mps config: " + setup.get("mps." + i + ".register.patternOrder", ""));
							continue;
						}
						registerPatternOrder.put(_param[0], Utils.parseInt(_param[1]));
					}
				}
			} else {
				this.registerPattern = null;
				this.registerPatternOrder = null;
			}
			this.registerTimeFormat = setup.get("mps." + i + ".register.timeFormat", "dd.MM.yyyy HH:mm:ss");
			this.registerCheckAccount = setup.getInt("mps." + i + ".register.checkAccount", 0) > 0;

			// mode 2 means enabled and in test mode, since the Conf constructor treats any mode
			// above 0 as enabled.
			this.testMode = setup.getInt("mps." + i + ".mode", 0) == 2;
			this.cid = cid;
			this.accountServiceId = accountServiceId;

			// Unlike the search rules, an invalid number regex does not fail the system: it is
			// logged and numberPattern stays null.
			final String _numberPattern = setup.get("mps." + i + ".numberPattern", null);
			Pattern tempNumberPattern;
			try {
				tempNumberPattern = _numberPattern != null ? Pattern.compile(_numberPattern) : null;
			} catch (Exception e) {
				tempNumberPattern = null;
				log.error(e.getMessage(), e);
			}
			this.numberPattern = tempNumberPattern;

			// Every setting under mps.N.response.attribute. is collected with that prefix handled
			// by setup.sub.
			this.responseAttributes = setup.sub("mps." + i + ".response.attribute.");

			// Key sources are tried in order and the first one present wins: cert.encoded (hex of
			// X.509 encoded bytes), then cert.pem (Base64, read with the MIME decoder so line
			// breaks are ignored), then cert.mod with cert.exp (hex RSA modulus and exponent); if
			// none is set publicKey stays null.
			PublicKey key = null;
			final String encoded = setup.get("mps." + i + ".cert.encoded", "");
			if (Utils.notBlankString(encoded)) {
				final X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(new BigInteger(encoded, 16).toByteArray());
				final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				key = keyFactory.generatePublic(pubKeySpec);
			}
			if (key == null) {
				final String der = setup.get("mps." + i + ".cert.pem", "");
				if (Utils.notBlankString(der)) {
					final X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Base64.getMimeDecoder().decode(der));
					final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					key = keyFactory.generatePublic(pubKeySpec);
				}
			}
			if (key == null) {
				final String smod = setup.get("mps." + i + ".cert.mod", "");
				final String sexp = setup.get("mps." + i + ".cert.exp", "");
				if (Utils.notBlankString(smod) && Utils.notBlankString(sexp)) {
					final BigInteger mod = new BigInteger(smod, 16);
					final BigInteger exp = new BigInteger(sexp, 16);
					final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					key = keyFactory.generatePublic(new RSAPublicKeySpec(mod, exp));
				}
			}
			publicKey = key;
		}
	}

	/**
	 * Read from mps.comment, with "$CONTRACT ($COMMENT)" as the default.
	 */
	final String comment;
	/**
	 * Платежные системы
	 */
	final MPSSystem mpsSystems[];

	/**
	 * формат идентификатора
	 */
	public final String mpsLoginFormat;
	/**
	 * Compiled from mps.mps_login.regexp; null when the setting is missing or empty.
	 */
	public final Pattern mpsLoginPattern;
	public final String mpsLoginFormatErrorMessage;
	/**
	 * True when any enabled, successfully parsed system has a search rule of type mps_login.
	 */
	public final boolean mpsLoginContains;

	/**
	 * Every index from 1 until the first missing mps.N.protocol gets exactly one array entry,
	 * disabled or failed ones included, so mpsSystems[N - 1] always holds mps.N; a gap ends the
	 * scan, so with mps.1 and mps.3 but no mps.2 only system 1 is loaded.
	 */
	public Conf(int mid, ModuleSetup setup, Setup serverSetup) {
		super(mid, setup, serverSetup);
		log.debug("Loading MPS config");

		List<MPSSystem> systemList = new ArrayList<MPSSystem>();
		int i = 1;
		String protocol = setup.get("mps.1.protocol", null);
		final int defAccountServiceId = setup.getInt("mps.account.serviceId", -1);
		boolean mpsLoginSearchContains = false;
		while (null != protocol) {
			final boolean isOn = setup.getInt("mps." + i + ".mode", 0) > 0;
			MPSSystem system = null;
			if (isOn) {
				try {
					List<SearchType> searchTypesList = new ArrayList();
					List<Integer> searchTypeMidList = new ArrayList();
					List<Integer> searchTypePidList = new ArrayList();
					List<Pattern> searchTypePatternList = new ArrayList();
					List<String> searchTypeReplaceList = new ArrayList();
					List<Pattern> allowContractPatterns = new ArrayList();
					List<Long> allowContractGroups = new ArrayList();
					int stype = 0;
					String mode = setup.get("mps." + i + ".search.mode", null);
					String prefix = "mps." + i + ".search.";
					// The first pass (stype 0) always runs and reads the unnumbered mps.N.search.*
					// keys even without a mode, giving a rule with a null type; later passes read
					// search.1., search.2., ... and stop at the first missing mode. Example:
					// search.mode=contract and search.1.mode=login with no search.2.mode gives two
					// rules.
					while (null != mode || stype == 0) {
						String pattern = setup.get(prefix + "pattern", null);
						Pattern p;
						if (null == pattern) {
							pattern = null;
							p = null;
						} else {
							// A value "regex:::replacement" splits into a compiled regex and its
							// replacement; any other value, including one with more separators, is
							// kept whole as the replacement with no regex.
							String temp[] = pattern.split(":::");
							if (temp.length == 2) {
								p = Pattern.compile(temp[0]);
								pattern = temp[1];
							} else {
								p = null;
							}
						}
						Pattern allowContractPattern;
						String pat = setup.get(prefix + "allow.contract.regexp", null);
						// Empty or "*" means no contract-number restriction and is stored as null.
						if (Utils.notEmptyString(pat)
								&& !pat.equals("*")) {
							allowContractPattern = Pattern.compile(pat);
						} else {
							allowContractPattern = null;
						}

						String groups = setup.get(prefix + "allow.contract.groups", null);
						long groupMask;
						if (groups != null
								&& groups.length() > 0) {
							groupMask = Utils.enumToMask(groups);
						} else {
							// With no groups configured the mask is -1L, which has all 64 bits
							// set.
							groupMask = -1L;
						}

						SearchType searchType = mode != null ? SearchType.get(mode) : null;

						if (searchType == SearchType.mps_login) {
							mpsLoginSearchContains = true;
						}

						// All seven lists receive one element per pass, so index k means the same
						// rule in every resulting array.
						searchTypesList.add(searchType);
						searchTypePatternList.add(p);
						searchTypeReplaceList.add(pattern);
						searchTypeMidList.add(setup.getInt(prefix + "mid", 0));
						searchTypePidList.add(setup.getInt(prefix + "pid", 0));
						allowContractPatterns.add(allowContractPattern);
						allowContractGroups.add(groupMask);
						// The pre-increment makes the second pass read search.1., the third
						// search.2., and so on.
						prefix = "mps." + i + ".search." + ++stype + ".";
						mode = setup.get(prefix + "mode", null);
					}

					final int cid = setup.getInt("mps." + i + ".cid", -1);
					// A per-system service id overrides the global mps.account.serviceId, which
					// itself defaults to -1.
					final int accountServiceId = setup.getInt("mps." + i + ".account.serviceId", defAccountServiceId);

					system = new MPSSystem((SearchType[]) toArray(searchTypesList, Conf.SearchType.class), intListToArray(searchTypeMidList),
							intListToArray(searchTypePidList), patternListToArray(searchTypePatternList), stringListToArray(searchTypeReplaceList), isOn, i, setup,
							protocol, patternListToArray(allowContractPatterns), longListToArray(allowContractGroups), cid, accountServiceId
					);
				} catch (Exception e) {
					// Any failure above (bad regex, unknown search mode or protocol, unreadable
					// key) leaves the system present but disabled; protocolOrNull keeps an unknown
					// protocol name from throwing a second time here.
					system = new MPSSystem(setup, i, protocolOrNull(protocol));
					e.printStackTrace();
					log.error("Ошибка в конфиге mps." + i + ", mid=" + mid);
				}
			} else {
				system = new MPSSystem(setup, i, protocolOrNull(protocol));
			}
			systemList.add(system);
			protocol = setup.get("mps." + (++i) + ".protocol", null);
		}
		mpsSystems = systemList.toArray(new MPSSystem[systemList.size()]);

		this.mpsLoginFormat = setup.get("mps.mps_login.format", null);
		final String pat = setup.get("mps.mps_login.regexp", null);
		// A malformed regex here is not caught and makes the whole constructor throw.
		if (Utils.notEmptyString(pat)) {
			mpsLoginPattern = Pattern.compile(pat);
		} else {
			mpsLoginPattern = null;
		}
		// Default message shown when an mps_login identifier does not match the pattern.
		this.mpsLoginFormatErrorMessage = setup.get("mps.mps_login.regexp.error", "Номер должен быть целым числом больше нуля и меньше 2147483647");
		this.comment = setup.get("mps.comment", "$CONTRACT ($COMMENT)");
		this.mpsLoginContains = mpsLoginSearchContains;
	}

	/** протокол по имени, null - если такого нет */
	private static Protocol protocolOrNull(String name) {
		// Only IllegalArgumentException is caught, which is enough here because the constructor
		// passes only non-null names.
		try {
			return Protocol.get(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Opens the JKS file ".keystore" in the working directory with keystore.password (a default is
	 * used when unset), and uses that same password for the key entries.
	 */
	public static PrivateKey getPrivateKey(Setup setup, String alias) {
		PrivateKey result = null;
		final char passw[] = setup.get("keystore.password", "bgbilling").toCharArray();
		try {
			final KeyStore store = KeyStore.getInstance("JKS");
			store.load(new FileInputStream(".keystore"), passw);

			// With no alias, the first entry whose key is a private key is returned; entries whose
			// key cannot be read are skipped silently.
			if (alias == null) {
				final Enumeration<String> aliases = store.aliases();
				while (aliases.hasMoreElements()) {
					alias = aliases.nextElement();
					try {
						final Key key = store.getKey(alias, passw);
						if (key instanceof PrivateKey) {
							result = (PrivateKey) key;
							break;
						}
					} catch (Exception e) {
					}
				}
			} else {
				final Key key = store.getKey(alias, passw);
				if (key instanceof PrivateKey) {
					result = (PrivateKey) key;
				}
			}
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The password copy is zeroed on every path before returning.
		Arrays.fill(passw, '\0');
		return result;
	}

	public static void main(String[] args) {
		// The pattern needs six or seven digits followed by exactly two, so 8 or 9 characters in
		// all; the seven-character sample "0000012" does not match and nothing is printed.
		final Pattern p = Pattern.compile("\\A((?:\\d\\d\\d\\d\\d\\d)|(?:\\d\\d\\d\\d\\d\\d\\d))(\\d\\d)\\z");
		final Matcher m = p.matcher("0000012");
		if (m.find()) {
			System.out.println(m.group(1));
			System.out.println(m.group(2));
		}
	}
}
