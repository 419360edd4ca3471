/*
 * Tests activating a gift card, getting one by SMS, and the main screen's prompt for an expired
 * card. The data file holds four cards: two with no owner, one expired card for u1 and one card in
 * force for u2. Cards are activated by typing an id and password and clicking, as a user would.
 * Each outcome is read from the latest toast, whether the screen finished, what the account page
 * shows, or what the server stored. The SMS countdown is checked by letting the main looper's
 * clock run forward.
 */
package com.melvera.redkangaroo.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.util.DateFormatter;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Gift cards: activate one, get one by SMS, the main screen's expiry prompt (jobs B5-B7). */
@RunWith(RobolectricTestRunner.class)
public class GiftCardTest extends AccountTestBase {

	/** GC1 and GC3 are free; GC0 is alice's, expired; GC2 is wendy's, in force. */
	@Override
	String data() {
		return ",\"giftcards\":["
				+ "{\"id\":\"GC0\",\"type\":1,\"password\":\"000000\",\"uid\":\"u1\",\"utype\":0,"
				+ "\"activatetime\":1500000000000,\"closetime\":1600000000000,\"outdate\":1},"
				+ "{\"id\":\"GC1\",\"type\":1,\"password\":\"111111\",\"duration\":31536000000,\"uid\":null,\"utype\":0,"
				+ "\"activatetime\":0,\"closetime\":0,\"outdate\":0},"
				+ "{\"id\":\"GC2\",\"type\":1,\"password\":\"222222\",\"uid\":\"u2\",\"utype\":0,"
				+ "\"activatetime\":1700000000000,\"closetime\":4100000000000,\"outdate\":0},"
				+ "{\"id\":\"GC3\",\"type\":1,\"password\":\"333333\",\"duration\":31536000000,\"uid\":null,\"utype\":0,"
				+ "\"activatetime\":0,\"closetime\":0,\"outdate\":0}]";
	}

	/**
	 * Only fills the form and clicks; the reply comes later, so callers wait on a toast or on the
	 * screen finishing.
	 */
	private void activate(ActivateGiftCardActivity screen, String id, String password) {
		type(screen, R.id.gift_card_id, id);
		type(screen, R.id.gift_card_password, password);
		screen.findViewById(R.id.action_activate).performClick();
	}

	@Test
	public void activatedCardShowsOnTheAccountPage() throws Exception {
		await(logIn("alice", "secret1")::isFinishing);
		AccountActivity account = start(AccountActivity.class);
		TextView shown = (TextView) account.findViewById(R.id.gift_card_id);
		// The account page first shows u1's expired card.
		await(() -> "GC0".equals(shown.getText().toString()));
		account.findViewById(R.id.action_activate).performClick();
		Intent intent = shadowOf(account).getNextStartedActivityForResult().intent;
		ActivateGiftCardActivity screen = start(ActivateGiftCardActivity.class);
		activate(screen, "GC1", "000000");
		awaitToast(text(R.string.gift_card_invalid_password));
		// The activate button turns back on only after the failed reply is handled, so the test
		// waits before retrying.
		await(() -> screen.findViewById(R.id.action_activate).isEnabled());

		activate(screen, "GC1", "111111");
		await(screen::isFinishing);
		assertEquals(text(R.string.activate_sucess), ShadowToast.getTextOfLatestToast());
		// Handing the activation result back makes the account page show the newly activated card.
		shadowOf(account).receiveResult(intent, shadowOf(screen).getResultCode(), null);
		await(() -> "GC1".equals(shown.getText().toString()));
	}

	@Test
	public void activationTellsUnknownUsedAndSecondCardsApart() throws Exception {
		await(logIn("wendy", "secret2")::isFinishing);
		ActivateGiftCardActivity screen = start(ActivateGiftCardActivity.class);
		activate(screen, "GC9", "999999");
		awaitToast(text(R.string.gift_card_not_exist));
		activate(screen, "GC2", "222222");
		// This text is compared as written, not as a string resource, so it is the message the
		// server sent.
		awaitToast("This gift card has already been activated");
		activate(screen, "GC1", "111111");
		// u2 already holds GC2, which is still in force, so a second free card is turned down and
		// the screen stays open.
		awaitToast(text(R.string.gift_card_has_available));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void withoutALoginActivatingAsksForItAndTheFormStaysUsable() throws Exception {
		ActivateGiftCardActivity screen = start(ActivateGiftCardActivity.class);
		activate(screen, "GC1", "111111");
		// Without a login, the login dialog starts as a plain activity, not for a result, and the
		// form stays usable.
		assertEquals(LoginDialogActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		ShadowLooper.idleMainLooper();
		assertTrue(screen.findViewById(R.id.action_activate).isEnabled());
		assertTrue(screen.findViewById(R.id.action_cancel).isEnabled());
		assertEquals(View.GONE, screen.findViewById(R.id.saving_view).getVisibility());

		type(screen, R.id.phone_number, "13800000000");
		screen.findViewById(R.id.action_send).performClick();
		// Sending without a login leaves the send button enabled with its first label, so no
		// countdown has started.
		assertTrue(screen.findViewById(R.id.action_send).isEnabled());
		assertEquals(text(R.string.sms_send), ((TextView) screen.findViewById(R.id.action_send)).getText().toString());
	}

	@Test
	public void cardIsTextedToAValidPhoneNumber() throws Exception {
		await(logIn("alice", "secret1")::isFinishing);
		ActivateGiftCardActivity screen = start(ActivateGiftCardActivity.class);
		type(screen, R.id.phone_number, "12345");
		screen.findViewById(R.id.action_send).performClick();
		// A five-digit number is rejected at once with a toast, before any request goes out.
		assertEquals(text(R.string.error_phone_number_hint), ShadowToast.getTextOfLatestToast());

		type(screen, R.id.phone_number, "13800000000");
		screen.findViewById(R.id.action_send).performClick();
		awaitToast(text(R.string.send_sms_success));
		TextView send = (TextView) screen.findViewById(R.id.action_send);
		// Idling with a time moves the looper clock forward, so this shows the countdown one
		// second in.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("30" + text(R.string.time_unit), send.getText().toString());
		assertFalse(send.isEnabled());
		// Thirty more seconds finish the countdown and turn the button back on.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertTrue(send.isEnabled());
		// The server records that GC1, the first card in the data with no owner, was texted to
		// this number.
		assertEquals("GC1", server.store().find("sms", "telephone", "13800000000").getString("cardId"));
	}

	@Test
	public void mainScreenPromptsForTheExpiredCard() throws Exception {
		await(logIn("alice", "secret1")::isFinishing);
		MainActivity main = start(MainActivity.class);
		// getNextStartedActivity removes each intent it returns, so the loop looks at the started
		// screens one at a time until the prompt appears.
		await(() -> {
			Intent next = shadowOf(main).getNextStartedActivity();
			return next != null && GiftCardPromptActivity.class.getName().equals(next.getComponent().getClassName());
		});
		GiftCardPromptActivity prompt = start(GiftCardPromptActivity.class);
		// The prompt names u1's expired card GC0 and its closetime, formatted with DateFormatter.
		assertEquals(String.format(text(R.string.giftcard_outdate_content), "GC0", DateFormatter.formatDate(1600000000000L)),
				((TextView) prompt.findViewById(R.id.prompt_content)).getText().toString());
		prompt.findViewById(R.id.action_activate).performClick();
		assertEquals(ActivateGiftCardActivity.class.getName(),
				shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());
	}
}
