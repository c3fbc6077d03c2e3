/*
 * Exercises EvnetoHelper against the provider's database in Robolectric. It stores payments for
 * two users, updates one by external id, and reads user 1's list by archived flag, limit, offset
 * and subject query. It then archives one payment and checks that deleting a user row by token
 * leaves the row saved under another token. payment builds a minimal PaymentAbstract whose updated
 * value sets the list order.
 */
package com.evneto.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evneto.android.domain.PaymentAbstract;
import com.evneto.android.domain.User;

/** SelectionBuilder's clauses as EvnetoHelper reaches them through EvnetoProvider and the ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class SelectionBuilderTest {

	private final EvnetoHelper helper = new EvnetoHelper(RuntimeEnvironment.getApplication());

	private static PaymentAbstract payment(String id, String subject, long updated) {
		PaymentAbstract p = new PaymentAbstract();
		p.setExternalId(id);
		p.setSubject(subject);
		p.setAmount(1000.0);
		p.setStatus("PENDING");
		p.setUpdated(updated);
		p.setExpiresDate(0L);
		return p;
	}

	private List<String> subjects(boolean archived, int limit, int offset, String query) {
		List<String> subjects = new ArrayList<String>();
		// Returns the subjects in the order the helper gives, so the assertions below also check
		// the order.
		for (PaymentAbstract p : helper.getPayments(1L, archived, false, limit, offset, query)) {
			subjects.add(p.getSubject());
		}
		return subjects;
	}

	@Test
	public void whereArgsPagingUpdateAndDeleteReachTheDatabase() {
		helper.updatePayments(1L, Arrays.asList(payment("a", "Luz marzo", 1), payment("b", "Agua", 2), payment("c", "Luz abril", 3)));
		helper.updatePayments(2L, Arrays.asList(payment("d", "Gas", 4)));
		// The same external ids again update their rows rather than adding more.
		helper.updatePayments(1L, Arrays.asList(payment("b", "Agua abril", 2)));

		// Newest update first: c (3), b (2), a (1). A limit of 2 gives c and b, an offset of 2
		// leaves a, and Gas belongs to user 2 so it never shows up.
		assertEquals(Arrays.asList("Luz abril", "Agua abril"), subjects(false, 2, 0, null));
		assertEquals(Arrays.asList("Luz marzo"), subjects(false, 2, 2, null));
		// The query "Luz" keeps the two subjects that contain it, still newest first.
		assertEquals(Arrays.asList("Luz abril", "Luz marzo"), subjects(false, 10, 0, "Luz"));

		helper.archivePaymentAbstract("c");
		// Archiving c moves "Luz abril" out of the unarchived list and into the archived one.
		assertEquals(Arrays.asList("Luz abril"), subjects(true, 10, 0, null));
		assertEquals(Arrays.asList("Agua abril", "Luz marzo"), subjects(false, 10, 0, null));

		User user = new User();
		user.setId(1L);
		// The same user is saved under tokens t1 and t2. Deleting by t1 must remove only that row.
		helper.updateUser("t1", user);
		helper.updateUser("t2", user);
		helper.deleteUser("t1");
		assertNull(helper.getUser("t1"));
		assertNotNull(helper.getUser("t2"));
	}
}
