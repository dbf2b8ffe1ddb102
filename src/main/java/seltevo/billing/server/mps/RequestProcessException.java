package seltevo.billing.server.mps;

/**
 * 
 * Исключение при обработке запроса к сервису модуля платежных систем
 * 
 */
public class RequestProcessException extends Exception
{
	/**
	 * MPSExecuter treats subject "auth" as an authentication failure. For any other subject, txt
	 * becomes the plain-text response body.
	 */
	private String subject;
	private String txt;

	public RequestProcessException( String subj, String error )
	{
		this.subject = subj;
		this.txt = error;
	}

	public String getSubject()
	{
		return this.subject;
	}

	public String getTxt()
	{
		return this.txt;
	}
}
