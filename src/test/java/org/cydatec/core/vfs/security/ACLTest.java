/*
 * Checks the ACL model in isolation: which operations an owner, a role member or a plain user may
 * run, how deny and inherited entries weigh against allow entries, XML pack and unpack, digest
 * helpers and principal matching. Every access check reads the principal that as() stores in
 * ThreadData, so each test sets a principal before calling isAllowed and changes it to test
 * another caller against the same ACL.
 */
package org.cydatec.core.vfs.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cydatec.core.ThreadData;
import org.cydatec.core.vfs.VFSOperation;
import org.cydatec.core.vfs.VFSUtils;
import org.cydatec.core.vfs.metadata.VFSMetadataParseException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ACLTest implements SecurityConstants {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stores a principal with a null password and the given roles on the current thread; later
     * isAllowed calls are judged against it until the next call.
     */
    private static void as(String name, String... roles) {
        ThreadData.setPrincipal(new GenericPrincipal(name, null, Arrays.asList(roles)));
    }

    /**
     * Captures what the runnable prints by swapping System.out; the finally block restores the
     * real stream even if main throws, so later output is not lost into the buffer.
     */
    private static String printedBy(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        // Decodes with the platform default charset, which is enough for the ASCII samples checked
        // here.
        return bytes.toString();
    }

    /**
     * Only checks fragments of the sample output, so extra printed lines do not break the test.
     */
    @Test
    public void theMainsPrintTheirSamples() {
        String acl = printedBy(new Runnable() {
            public void run() {
                ACL.main(new String[0]);
            }
        });
        assertTrue(acl.contains("<acl inherit=\"true\" resource_owner=\"test_user\">"));
        assertTrue(acl.contains("ALLOWS READ: false"));
        assertTrue(acl.contains("ALLOWS WRITE: true"));
        assertTrue(acl.contains("ALLOWS DELETE: false"));
        String ace = printedBy(new Runnable() {
            public void run() {
                ACE.main(new String[0]);
            }
        });
        assertTrue(ace.contains("<ace ace_type=\"allow\" inherited=\"0\" principal=\"test_user\" principal_type=\"user\">"));
        assertTrue(ace.contains("<manage/>"));
    }

    /**
     * An ACL with an owner and no entries grants the owner only EXISTS, SET_PERMISSIONS and
     * TAKE_OWNERSHIP, not reading; any other user is refused even EXISTS.
     */
    @Test
    public void theOwnerMaySeeChangePermissionsAndTakeOwnershipOnly() {
        as("joe");
        ACL acl = new ACL("joe");
        assertTrue(acl.isAllowed(VFSOperation.EXISTS));
        assertTrue(acl.isAllowed(VFSOperation.SET_PERMISSIONS));
        assertTrue(acl.isAllowed(VFSOperation.TAKE_OWNERSHIP));
        assertFalse(acl.isAllowed(VFSOperation.OPEN_READ_STREAM));
        as("bob");
        assertFalse(acl.isAllowed(VFSOperation.EXISTS));
    }

    /**
     * A ROLE entry matches any principal holding that role, so bob with staff may write but eve
     * with guests may not. A USER DENY for bob with the write flag then outweighs the staff ALLOW.
     */
    @Test
    public void rolesMatchThroughThePrincipalAndDenyComesFirst() {
        ACL acl = new ACL("sysadmin");
        ACE allow = acl.getResourceACE("staff", ROLE, ALLOW, true);
        allow.setSeeFlag(true);
        allow.setWriteFlag(true);
        as("bob", "staff");
        assertTrue(acl.isAllowed(VFSOperation.OPEN_WRITE_STREAM));
        as("eve", "guests");
        assertFalse(acl.isAllowed(VFSOperation.OPEN_WRITE_STREAM));

        acl.getResourceACE("bob", USER, DENY, true).setWriteFlag(true);
        as("bob", "staff");
        assertFalse(acl.isAllowed(VFSOperation.OPEN_WRITE_STREAM));
    }

    /**
     * increaseInheritanceLevel turns the parent's level 0 entries into level 1 before the child
     * adds them; the child's own DENY still outweighs the inherited ALLOW.
     */
    @Test
    public void inheritedACEsCountAfterTheResourcesOwn() {
        ACL parent = new ACL("sysadmin");
        ACE see = parent.getResourceACE("staff", ROLE, ALLOW, true);
        see.setSeeFlag(true);
        see.setReadFlag(true);
        ACL child = new ACL("sysadmin");
        child.addInheritedACEs(SecurityUtils.increaseInheritanceLevel(parent.listAllACEs()));
        assertEquals(1, child.listInheritedACEs()[0].getInheritanceLevel());
        as("bob", "staff");
        assertTrue(child.isAllowed(VFSOperation.OPEN_READ_STREAM));
        child.getResourceACE("staff", ROLE, DENY, true).setReadFlag(true);
        assertFalse(child.isAllowed(VFSOperation.OPEN_READ_STREAM));
    }

    /**
     * Sets inherit false, three flags and an inherited entry so the round trip covers non-default
     * values; both equals and the printed form must match.
     */
    @Test
    public void packsAndUnpacksRoundTrip() throws Exception {
        as("sysadmin");
        ACL acl = new ACL("joe");
        acl.setInheritPermissions(false);
        ACE ace = acl.getResourceACE("staff", ROLE, ALLOW, true);
        ace.setSeeFlag(true);
        ace.setTakeOwnershipFlag(true);
        ace.setShadowFlag(true);
        acl.addInheritedACEs(SecurityUtils.increaseInheritanceLevel(new ACE[] { ace }));

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        ACL unpacked = new ACL();
        unpacked.unpack(acl.pack(doc));
        assertEquals(acl, unpacked);
        assertEquals(VFSUtils.metadataToString(acl), VFSUtils.metadataToString(unpacked));

        // Has inherit but no resource_owner attribute, and unpack must reject it with
        // VFSMetadataParseException.
        Element noOwner = doc.createElement(ACL.ACL_TAG);
        noOwner.setAttribute("inherit", "true");
        try {
            new ACL().unpack(noOwner);
            fail();
        } catch (VFSMetadataParseException expected) {
        }
    }

    /**
     * The expected values are the standard MD5 and SHA-1 test digests of "abc"; byteArrayToString
     * writes each byte as two uppercase hex digits followed by a space, including after the last
     * byte.
     */
    @Test
    public void calculatesDigestsAndPrintsThem() throws Exception {
        File f = folder.newFile("abc.txt");
        Files.write(f.toPath(), "abc".getBytes("UTF-8"));
        assertEquals("90 01 50 98 3C D2 4F B0 D6 96 3F 7D 28 E1 7F 72 ",
                SecurityUtils.byteArrayToString(SecurityUtils.calculateMD5(f)));
        assertEquals("A9 99 3E 36 47 06 81 6A BA 3E 25 71 78 50 C2 6C 9C D0 D8 9D ",
                SecurityUtils.byteArrayToString(SecurityUtils.calculateSHA(f)));
        assertEquals("0A FF ", SecurityUtils.byteArrayToString(new byte[] { 0x0A, (byte) 0xFF }));
    }

    /**
     * The principal's own name matches only as USER and its roles match only as ROLE, so the same
     * string never crosses types.
     */
    @Test
    public void aPrincipalHasItsNameAsUserAndItsRolesAsRoles() {
        GenericPrincipal bob = new GenericPrincipal("bob", "secret", Collections.singletonList("staff"));
        assertTrue(bob.hasPrincipal("bob", USER));
        assertFalse(bob.hasPrincipal("bob", ROLE));
        assertTrue(bob.hasPrincipal("staff", ROLE));
        assertFalse(bob.hasPrincipal("staff", USER));
    }
}
