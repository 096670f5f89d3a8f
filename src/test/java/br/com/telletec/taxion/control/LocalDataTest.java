/*
 * Writes rides, route points, messages and the user through the dao adapters, then reads them back
 * through CtrDispatch and CtrUser, all on the Robolectric application context. messages builds a
 * ClsMessageRide whose ids run from 1 to n. store puts one ride, two route points and two messages
 * under one corrida id. The tests check single-ride lookup, deletion by series, pruning past
 * LIMIT_RIDE, unread counts, and the single user row with its encrypted password.
 */
package br.com.telletec.taxion.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import br.com.telletec.taxion.dao.ClsDispatchAdapter;
import br.com.telletec.taxion.dao.ClsMessageAdapter;
import br.com.telletec.taxion.dao.ClsRouterAdapter;
import br.com.telletec.taxion.dao.DBAdapter;
import br.com.telletec.taxion.model.ClsMessage;
import br.com.telletec.taxion.model.ClsMessageRide;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.ClsRoute;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.ui.App;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store as CtrDispatch and CtrUser use it. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    /**
     * Every adapter and controller gets this same context, so all of them reach the same database
     * file.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Messages 1..n of the ride, with the given origins. */
    private static ClsMessageRide messages(String corridaId, int... origins) {
        ClsMessageRide result = new ClsMessageRide();
        result.setLst(new ArrayList<ClsMessage>());
        for (int i = 0; i < origins.length; i++) {
            ClsMessage m = new ClsMessage();
            // Ids start at 1, so the last message id equals the number of messages.
            m.setMessageID(i + 1);
            m.setCorridaId(corridaId);
            m.setMessage("msg " + (i + 1));
            m.setDate(new Date());
            // In driverMessagesStayUnreadUntilSetRead, origins 1, 2, 2 give an unread count of 2,
            // matching the two messages with origin 2.
            m.setOrigin(origins[i]);
            result.getLst().add(m);
        }
        return result;
    }

    /** A ride in status T, two route points (the last at lat -23.2) and two messages. */
    private void store(String corridaId) {
        ClsRide ride = new ClsRide();
        ride.setCorridaId(corridaId);
        ride.setFlgStatus("T");
        // Coordinates are kept as strings with a comma;
        // getRideReturnsTheRideWithItsLastRoutePointAndMessages expects -23,5 back unchanged.
        ride.setLat("-23,5");
        ride.setLng("-46,6");
        new ClsDispatchAdapter(ctx).registerRide(ride);
        // Two route points are saved, but getRide must return only the last one, at -23.2.
        for (double lat : new double[]{-23.1, -23.2}) {
            ClsRoute route = new ClsRoute();
            route.setCorridaId(corridaId);
            route.setDate(new Date());
            route.setLat(lat);
            route.setLng(-46.7);
            route.setStatus("T");
            new ClsRouterAdapter(ctx).saveRoute(route);
        }
        new ClsMessageAdapter(ctx).saveMessage(messages(corridaId, 1, 2));
    }

    @Test
    public void getRideReturnsTheRideWithItsLastRoutePointAndMessages() {
        store("10");
        CtrDispatch ctr = new CtrDispatch(ctx);
        ClsRide ride = ctr.getRide("10");
        assertEquals("T", ride.getFlgStatus());
        assertEquals("-23,5", ride.getLat());
        // An unset driver profile comes back as the four-letter string null, not as a null
        // reference.
        assertEquals("null", ride.getDriverProfile());
        assertEquals(1, ride.getRoute().size());
        assertEquals(-23.2, ride.getRoute().get(0).getLat(), 1e-9);
        assertEquals(2, ride.getMessage().getLst().size());
        // With two messages whose ids are 1 and 2, the last message id is 2.
        assertEquals(2, ride.getMessage().getLastMessageID());
        // An id that was never stored gives null.
        assertNull(ctr.getRide("11"));
    }

    @Test
    public void seriesDeleteKeepsOnlyListedRidesWithTheirRoutesAndMessages() {
        store("1");
        store("2");
        store("3");
        CtrDispatch ctr = new CtrDispatch(ctx);
        // The string lists the ids to keep, so ride 2 goes together with its route points and its
        // messages.
        ctr.deleteRideSerie("1,3");
        assertNull(ctr.getRide("2"));
        assertNull(new ClsRouterAdapter(ctx).getLastRoute("2", null));
        assertTrue(ctr.getChat("2").getLst().isEmpty());
        assertEquals(1, ctr.getRide("1").getRoute().size());
        assertEquals(2, ctr.getRide("3").getMessage().getLst().size());
    }

    @Test
    public void ridesPastTheLimitArePrunedOldestFirst() {
        ClsDispatchAdapter dao = new ClsDispatchAdapter(ctx);
        // Stores rides with ids 1 to LIMIT_RIDE+2. deleteRideOld must keep only the newest
        // LIMIT_RIDE, so ids 1 and 2 go and id 3 stays. getRideLimit lists the newest first.
        for (int id = 1; id <= ClsDispatchAdapter.LIMIT_RIDE + 2; id++) store(String.valueOf(id));
        dao.deleteRideOld();
        ArrayList<ClsRide> rides = new CtrDispatch(ctx).getRideLimit();
        assertEquals(ClsDispatchAdapter.LIMIT_RIDE, rides.size());
        assertEquals(String.valueOf(ClsDispatchAdapter.LIMIT_RIDE + 2), rides.get(0).getCorridaId());
        assertFalse(dao.existsRide("2"));
        assertTrue(dao.existsRide("3"));
    }

    @Test
    public void driverMessagesStayUnreadUntilSetRead() {
        ClsMessageAdapter dao = new ClsMessageAdapter(ctx);
        // The first save of ids 1 to 3 returns true. Saving ids 1 and 2 again returns false, and
        // the last id stays at 3.
        assertTrue(dao.saveMessage(messages("5", 1, 2, 2)));
        assertFalse(dao.saveMessage(messages("5", 1, 2)));
        CtrDispatch ctr = new CtrDispatch(ctx);
        assertEquals(2, ctr.getCountMessageNotRead("5"));
        assertEquals(3, ctr.getLastMessageIDChat("5"));
        assertTrue(ctr.setReadMessage("5"));
        assertEquals(0, ctr.getCountMessageNotRead("5"));
    }

    @Test
    public void userIsKeptInOneRowWithItsPasswordEncrypted() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        CtrUser ctr = new CtrUser(act, act, App.getAppStatus().getCrypto());
        // The second save replaces the row, so only the latest password is kept. updateUserInfo
        // then changes only the name and the cellphone.
        assertTrue(ctr.saveUser("Ana", "ana@x.com", "segredo1", "11999990000", null));
        assertTrue(ctr.saveUser("Ana", "ana@x.com", "segredo2", "11999990000", null));
        assertTrue(ctr.updateUserInfo("Ana Maria", "11888880000"));
        ClsUser user = ctr.getUser();
        assertEquals("Ana Maria|ana@x.com|segredo2|11888880000",
                user.getName() + "|" + user.getEmail() + "|" + user.getPassword() + "|" + user.getCellphone());

        // Opening the file directly reads the stored values without CtrUser, so the password
        // column must not hold the plain text.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath(DBAdapter.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "User"));
        String stored = DatabaseUtils.stringForQuery(db, "SELECT password FROM User", null);
        db.close();
        assertFalse(stored.contains("segredo2"));

        // After deleteUser, getUser must return null.
        assertTrue(ctr.deleteUser());
        assertNull(ctr.getUser());
    }
}
