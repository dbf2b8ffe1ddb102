package seltevo.billing.server.mps.bean;

/**
 * Класс для обработки протокола Рапида (семейство OSMP), ответ в кодировке cp1251
 */
final class RapidaPaymentManager extends OSMPAbstractPaymentManager {
	@Override
	public String getEncoding() {
		return "cp1251";
	}
}
