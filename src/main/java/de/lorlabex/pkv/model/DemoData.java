/*
 * Seeds demo persons with their addresses, then demo transfers that refer to those persons, using
 * storages obtained from StorageManager.getDefault(). Each step returns early when its storage's
 * getAll is not empty, so running it again adds nothing. Persons must come first, because the
 * transfers pick their user and partner by querying the person table.
 */
package de.lorlabex.pkv.model;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DemoData {

    public static void setUpDemoData() {
        // The order matters: createTransferData looks up persons and would otherwise find none and
        // leave user and partner unset.
        createPersonData();
        createTransferData();
    }

    private static void createTransferData() {
        IStorage<Transfer> transferStorage = StorageManager.getDefault().getStorage(Transfer.class);
        IStorage<Person> personStorage = StorageManager.getDefault().getStorage(Person.class);

        // Any existing transfer, demo or not, suppresses the whole demo set.
        if (transferStorage.getAll().size() > 0) {
            return;
        }
        System.err.println("Creating some demo transfer datas...");

        Transfer t = new Transfer();
        t.setTransferId("DE-123456");
        t.setDateSent(new Date());
        t.setPrivateSwap(false);
        t.setSent(true);
        // The string is a raw SQL WHERE clause passed to get; the first own-account person becomes
        // the user, and with none found the user stays unset.
        List<Person> users = personStorage.get("IsOwnAccount = 1");
        if (users.size() > 0) {
            t.setUser(users.get(0));
        }
        // The first person without an own account becomes the partner, together with that person's
        // default address.
        List<Person> partners = personStorage.get("IsOwnAccount = 0");
        if (partners.size() > 0) {
            t.setPartner(partners.get(0));
            t.setAddressOfPartner(partners.get(0).getDefaultAddress());
        }

        transferStorage.save(t);

        Transfer t2 = new Transfer();
        t2.setTransferId("DE-99999");
        t2.setDateSent(new Date());
        t2.setPrivateSwap(true);
        t2.setSent(true);
        List<Person> users2 = personStorage.get("IsOwnAccount = 1");
        if (users2.size() > 0) {
            t2.setUser(users2.get(0));
        }
        // "order by id" is appended after the WHERE condition so the list order is stable and
        // index 1 is the second such person; with fewer than two, the partner stays unset.
        List<Person> partners2 = personStorage.get("IsOwnAccount = 0 order by id");
        if (partners2.size() > 1) {
            t2.setPartner(partners2.get(1));
            t2.setAddressOfPartner(partners2.get(1).getDefaultAddress());
        }

        transferStorage.save(t2);
    }

    private static void createPersonData() {
        IStorage<Person> personStorage = StorageManager.getDefault().getStorage(Person.class);
        IStorage<Address> addressStorage = StorageManager.getDefault().getStorage(Address.class);

        // Any stored person skips the whole seeding, including the addresses.
        if (personStorage.getAll().size() > 0) {
            return;
        }
        System.err.println("Creating some demo person datas...");

        Person p1 = new Person();
        p1.setUsername("User1");
        p1.setName("Max M.");
        p1.setOwnAccount(true);
        try {
            // A parse failure is swallowed and the creation date keeps whatever value the entity
            // already had.
            p1.setCreated(DateFormat.getDateInstance(DateFormat.SHORT, Locale.ENGLISH).parse("12/31/2004"));
        } catch (Exception e) {

        }

        Address a11 = new Address();
        a11.setStreet("Musterplatz 23 1/2");
        a11.setZip("01234");
        a11.setCity("Musterhausen");
        a11.setCountry("Musterland");
        a11.setPerson(p1);
        // Each address is saved before its person, and the person is saved only after its default
        // address is set.
        addressStorage.save(a11);
        p1.getAddresses().add(a11);

        Address a12 = new Address();
        a12.setStreet("c/o Mustermann AG\nMusterstraße 4");
        a12.setZip("0815 4711");
        a12.setCity("Musterstadt");
        a12.setState("Musterstaat");
        a12.setCountry("Musterland");
        a12.setPerson(p1);
        addressStorage.save(a12);
        p1.getAddresses().add(a12);

        // The second address, not the first, becomes p1's default.
        p1.setDefaultAddress(a12);
        personStorage.save(p1);

        Person p2 = new Person();
        p2.setUsername("User2");
        p2.setName("Marta M.");
        Address a21 = new Address();
        a21.setCountry("Finnland");
        a21.setPerson(p2);
        addressStorage.save(a21);
        p2.getAddresses().add(a21);

        p2.setDefaultAddress(a21);
        personStorage.save(p2);

        Person p3 = new Person();
        p3.setUsername("User3");
        p3.setName("Marco M.");
        Address a31 = new Address();
        a31.setCountry("USA");
        a31.setPerson(p3);
        addressStorage.save(a31);
        p3.getAddresses().add(a31);

        p3.setDefaultAddress(a31);
        personStorage.save(p3);
    }

}
