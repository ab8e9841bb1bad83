/*
 * Sends one text message on a background thread through the handset's messaging API. The
 * destination and body come from TextResources. It then saves a record and reports the sending
 * flag to GameCanvas2.onSmsSent. The single shared instance runs on each started thread, and ready
 * is false while a send is in progress.
 */
import com.samsung.util.SM;
import com.samsung.util.SMS;

public final class SmsSender implements Runnable {
	private static SmsSender instance = new SmsSender();
	private boolean ready = true;
	private boolean sending = false;

	private SmsSender() {
	}

	public static final SmsSender getInstance() {
		return instance;
	}

	public final void startSending(int code) {
		if (ready) {
			(new Thread(instance)).start();
		}

	}

	public final void run() {
		this.ready = false;
		this.sendSms();
		TextUtil.saveSmsRecord();
		GameCanvas2.onSmsSent(this.sending);
		this.ready = true;
	}

	private void sendSms() {
		this.sending = true;

		try {
			String address = TextResources.getInstance().loadTextB();
			String text = TextResources.getInstance().loadTextC();
			if (SMS.isSupported()) {
				SM message;
				(message = new SM()).setData(text);
				message.setDestAddress(address);
				SMS.send(message);
			}

			Thread.yield();
		} catch (Exception e) {
			// The flag passed to onSmsSent is false only when sending threw.
			this.sending = false;
		}

	}
}
