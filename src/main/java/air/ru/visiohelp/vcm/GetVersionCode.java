package air.ru.visiohelp.vcm;

/**
 * Печатает код версии в stdout.
 */
public class GetVersionCode {

	/**
	 * Печатает код версии в stdout.
	 * 
	 * @param args
	 *            Не используются.
	 */
	public static void main(String[] args) {
		// Must match the version the app reports; printed alone with no label.
		System.out.println("1.1.7");
	}
}
