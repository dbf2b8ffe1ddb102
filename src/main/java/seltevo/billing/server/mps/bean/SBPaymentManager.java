package seltevo.billing.server.mps.bean;

/**
 * Класс для обработки протокола Сбербанка (онлайн-протокол в стиле OSMP)
 */
final class SBPaymentManager extends OSMPAbstractPaymentManager {
}
