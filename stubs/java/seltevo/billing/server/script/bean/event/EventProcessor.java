// Stand-in for the billing host: receives the events for the host's scripts; the stand-in runs no scripts
// and logs them.
package seltevo.billing.server.script.bean.event;

import org.apache.log4j.Logger;

public class EventProcessor {
	private static final Logger log = Logger.getLogger(EventProcessor.class);
	private static final EventProcessor processor = new EventProcessor();

	public static EventProcessor getProcessor() {
		return processor;
	}

	public void addEvent(Event event) {
		log.debug(event);
	}
}
