package seltevo.billing.server.mps.bean;

/**
 * Класс для обработки протокола OSMP для принятия платежей
 */
final class OSMPPaymentManager extends OSMPAbstractPaymentManager {
}
