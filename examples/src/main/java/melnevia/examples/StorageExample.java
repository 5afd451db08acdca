/*
 * Example of the entity storage (001_model): stores one member per name given, saves a new
 * version, prints the members, then steps back to the previous version and forward again.
 * Run it twice on the same folder to see the first run's members read back from the files.
 */
package melnevia.examples;

import java.util.Date;
import java.util.List;

import melnevia.shavtsak.core.model.Entity;
import melnevia.shavtsak.core.model.EntityStorage;

public class StorageExample {

    /** A stored entity: a name, a date and a reference to another member. */
    public static class Member extends Entity {
        private String name;
        private Date added;
        private Member invitedBy;

        @Override
        public String toString() {
            return name + " (added " + added + ", invited by " + (invitedBy == null ? "nobody" : invitedBy.name) + ")";
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: StorageExample <folder> [name ...]");
            return;
        }
        EntityStorage storage = new EntityStorage(args[0], "members");
        // Loaded first, so the members stored below are added to those of the latest version.
        storage.loadLatestVersion();

        Member invitedBy = null;
        // Starts at 1 because args[0] is the folder. Each member is invited by the one stored
        // before it, and the first by nobody.
        for (int i = 1; i < args.length; i++) {
            Member member = new Member();
            member.name = args[i];
            member.added = new Date();
            member.invitedBy = invitedBy;
            storage.storeEntity(member);
            invitedBy = member;
        }
        // Writes a new version, even when no names were given.
        storage.save();
        print("Saved version", storage);

        if (storage.isPreviousExists()) {
            storage.loadPreviousVersion();
            print("Previous version", storage);
        }
        // Checked after stepping back, so redo steps forward again to the version just saved.
        if (storage.isRedoExists()) {
            storage.loadRedoVersion();
            print("Redo version", storage);
        }
    }

    private static void print(String title, EntityStorage storage) throws Exception {
        List<Member> members = storage.getAllEntities(Member.class);
        System.out.println(title + ": " + members.size() + " member(s)");
        for (Member member : members) {
            System.out.println("  " + member);
        }
    }
}
