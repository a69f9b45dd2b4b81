/*
 * Runs BundleManager.downloadPackage end to end under Robolectric. Each test serves zips and
 * bsdiff patches from a local HttpServer, lays out a current package or a cached base bundle in
 * the temporary folder, and requires root/new to hold exactly the expected files. The context's
 * hash is computed independently from those expected files. Contents are given as path/content
 * pairs, with byte[] for the binary's drawables, and both sides are compared as ISO-8859-1 text so
 * that every byte survives.
 */
package org.belvelin.ota;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.*;
import java.security.interfaces.RSAPrivateKey;
import java.util.*;
import java.util.stream.Stream;
import java.util.zip.*;

import com.nimbusds.jose.*;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.*;
import com.sun.net.httpserver.HttpServer;
import io.sigpipe.jbsdiff.Diff;
import org.belvelin.ota.exceptions.*;
import org.belvelin.ota.model.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BundleManagerTest {
    private static final String BUNDLE = "CodePush/index.android.bundle";
    private static final String JWT = "CodePush/.codepushrelease";
    /**
     * Fill in a density qualifier and a drawable name; the same relative path under src/main/res
     * holds the binary's bytes for that drawable.
     */
    private static final String ICON = "drawable-%s/node_modules_reactnavigation_elements_lib_module_assets_%s.png";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Paths the server answers with 200 and the registered body; every other path gets 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private BundleManager manager;
    private String root;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, and serve reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        root = tmp.getRoot().getPath();
        manager = new BundleManager(RuntimeEnvironment.getApplication(), root + "/download", root + "/unzip");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void diffOverCurrentPackageWithUnchangedAssetsPatchesTheCachedBase() throws Exception {
        // The asset hash is unchanged, so the bundle is patched from the cached base bundle 1 and
        // not from "old bundle". img.png is carried over, while the expected set leaves out
        // app.json and the old JWT.
        String current = write("current", "app.json", "{\"assetHash\":\"A1\"}", BUNDLE, "old bundle", JWT, "old jwt",
                "CodePush/img.png", "img");
        String base = write("bases", "h1", "base bundle 1") + "/h1";
        JSONObject update = new JSONObject().put("assetHash", "A1")
                .put("bundleDiffBlobUrl", serve("diff.zip", zip("diff.patch", diff("base bundle 1", "new bundle 2"))));
        apply(update, current, base, null, "CodePush/img.png", "img", BUNDLE, "new bundle 2");

        // Now the asset hash equals the binary's resources hash, and the package takes the
        // binary's drawables in place of img.png. root/new is reused, so the exact match also
        // shows that nothing from the first run is left.
        update.put("assetHash", manager.nativeBundleManager.getAssetsHash());
        apply(update, current, base, null, icons(icons(new Object[] {BUNDLE, "new bundle 2"}, "xhdpi", "backicon"),
                "mdpi", "backicon", "backiconmask", "clearicon", "closeicon", "searchicon"));
    }

    @Test
    public void diffWithChangedAssetsAppliesTheAssetZipAndItsDeletedFiles() throws Exception {
        String current = write("current", "app.json", "{\"assetHash\":\"A1\"}", BUNDLE, "old bundle",
                "CodePush/a.png", "a", "CodePush/b.png", "b");
        // With a changed asset hash the asset zip is applied: a.png is kept, b.png is deleted,
        // c.png is added and the manifest file stays out. With no cached base the patch is made
        // against the binary's bundle.
        JSONObject update = new JSONObject().put("assetHash", "A2")
                .put("assetDownloadUrl", serve("assets.zip", zip("hotcodepush.json", "{\"deletedFiles\":[\"CodePush/b.png\"]}",
                        "CodePush/c.png", "c")))
                .put("bundleDiffBlobUrl", serve("diff.zip", zip("diff.patch", diff(binaryBundle(), "new bundle"))));
        apply(update, current, null, null, "CodePush/a.png", "a", "CodePush/c.png", "c", BUNDLE, "new bundle");
    }

    @Test
    public void freshInstallTakesResourcesAndTheBaseBundleFromTheBinary() throws Exception {
        // With no current package, the binary supplies the base bundle and, since the asset hash
        // matches, its drawables; the JWT in the diff zip is kept.
        JSONObject update = new JSONObject().put("assetHash", manager.nativeBundleManager.getAssetsHash())
                .put("bundleDiffBlobUrl", serve("diff.zip", zip("diff.patch", diff(binaryBundle(), "new bundle"),
                        JWT, "jwt")));
        Object[] expected = icons(new Object[] {BUNDLE, "new bundle", JWT, "jwt"}, "xhdpi", "backicon");
        apply(update, null, null, null, icons(expected, "mdpi", "backicon", "backiconmask", "clearicon", "closeicon", "searchicon"));
    }

    @Test
    public void fullPackageReplacesAFailedPatchAndCompletesAPartialPackage() throws Exception {
        String current = write("current", "app.json", "{\"assetHash\":\"A1\"}", BUNDLE, "old bundle",
                "CodePush/keep.png", "keep", "CodePush/gone.png", "gone");
        // The diff blob is not a valid patch, so the full package is used and replaces everything:
        // keep.png and gone.png are absent.
        JSONObject update = new JSONObject().put("assetHash", "A1")
                .put("bundleDiffBlobUrl", serve("diff.zip", zip("diff.patch", "not a patch")))
                .put("downloadUrl", serve("full.zip", zip(BUNDLE, "full bundle", "CodePush/x.png", "x")));
        apply(update, current, null, null, BUNDLE, "full bundle", "CodePush/x.png", "x");

        // A full package that carries hotcodepush.json is completed from the current package,
        // minus the deleted gone.png.
        update = new JSONObject().put("downloadUrl", serve("partial.zip", zip(BUNDLE, "full bundle",
                "hotcodepush.json", "{\"deletedFiles\":[\"CodePush/gone.png\"]}")));
        apply(update, current, null, null, BUNDLE, "full bundle", "CodePush/keep.png", "keep");

        // With no current package, the partial package is completed from the binary's drawables,
        // minus mdpi clearicon and xhdpi backicon.
        update = new JSONObject().put("downloadUrl", serve("partial.zip", zip(BUNDLE, "full bundle",
                "hotcodepush.json", "{\"deletedFiles\":[\"CodePush/" + ICON.formatted("mdpi", "clearicon")
                        + "\",\"CodePush/" + ICON.formatted("xhdpi", "backicon") + "\"]}")));
        apply(update, null, null, null, icons(new Object[] {BUNDLE, "full bundle"}, "mdpi", "backicon", "backiconmask",
                "closeicon", "searchicon"));
    }

    @Test
    public void deletedFilesStayInsideThePackageAndAManifestMustBeAnObject() throws Exception {
        String current = write("current", "a.txt", "a", "b.txt", "b");
        // Writing to folder "" puts the files directly in root. "../outside.txt" leaves the
        // package and "none" does not exist, so both entries are ignored, and only b.txt is left
        // out of the copy.
        write("", "outside.txt", "outside", "hotcodepush.json", "{\"deletedFiles\":[\"../outside.txt\",\"b.txt\",\"none\"]}");
        BundleManager.copyNecessaryFilesFromCurrentPackage(root + "/hotcodepush.json", current, root + "/new");
        assertEquals(files("a.txt", "a"), read(new File(root, "new")));
        assertTrue(new File(root, "outside.txt").exists());

        // A manifest that is a JSON array and not an object is refused as malformed.
        write("", "hotcodepush.json", "[\"b.txt\"]");
        assertThrows(CodePushMalformedDataException.class, () ->
                BundleManager.copyNecessaryFilesFromCurrentPackage(root + "/hotcodepush.json", current, root + "/new"));
    }

    @Test
    public void updateSignedWithTheConfiguredKeyIsAccepted() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The token signs the hash of the bundle alone, because the folder hash leaves the JWT
        // file out.
        String token = jwt(keys, hash(BUNDLE, "bundle"));
        JSONObject update = new JSONObject().put("downloadUrl", serve("full.zip", zip(BUNDLE, "bundle", JWT, token)));
        apply(update, null, null, pem(keys), BUNDLE, "bundle", JWT, token);
    }

    @Test
    public void signatureRejectsAMissingJwtAnotherKeyAndAnotherHash() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String hash = hash(BUNDLE, "bundle");
        // null means the zip has no JWT at all; the other two tokens use a different key or a
        // different content hash. Each rerun of serve overwrites full.zip.
        for (String token : new String[] {null, jwt(other, hash), jwt(keys, hash(BUNDLE, "other"))}) {
            byte[] full = token == null ? zip(BUNDLE, "bundle") : zip(BUNDLE, "bundle", JWT, token);
            JSONObject update = new JSONObject().put("downloadUrl", serve("full.zip", full));
            assertThrows(CodePushInvalidUpdateException.class, () -> apply(update, null, null, pem(keys), BUNDLE, "bundle"));
        }
        // With no key configured, the same foreign-signed token is accepted and kept.
        String token = jwt(other, hash);
        JSONObject update = new JSONObject().put("downloadUrl", serve("full.zip", zip(BUNDLE, "bundle", JWT, token)));
        apply(update, null, null, null, BUNDLE, "bundle", JWT, token);
    }

    @Test
    public void folderThatDoesNotMatchTheUpdateHashIsRejectedAfterTheFallback() throws Exception {
        // The patched result would hold the binary's drawables as well as the bundle, so it cannot
        // match a hash of "new bundle" alone. The assertions show that the full package is then
        // fetched, fails too, and is what remains in root/new.
        JSONObject update = new JSONObject().put("assetHash", manager.nativeBundleManager.getAssetsHash())
                .put("bundleDiffBlobUrl", serve("diff.zip", zip("diff.patch", diff(binaryBundle(), "new bundle"))))
                .put("downloadUrl", serve("full.zip", zip(BUNDLE, "tampered bundle")));
        CodePushContext context = new CodePushContext(null, null, root + "/new", hash(BUNDLE, "new bundle"),
                "index.android.bundle", null, null);
        assertThrows(CodePushInvalidUpdateException.class, () -> manager.downloadPackage(new UpdatePackage(update), context, (r, t) -> null));
        assertEquals(files(BUNDLE, "tampered bundle"), read(new File(root, "new")));
    }

    /** Runs the update and checks that the new package holds exactly the expected files. */
    private void apply(JSONObject update, String currentFolder, String baseBundle, String publicKey,
                       Object... expected) throws Exception {
        JSONObject current = currentFolder == null ? null : BundleManager.getJsonObjectFromFile(currentFolder + "/app.json");
        // The hash comes from the expected files, so the update is accepted only when the folder's
        // contents match them exactly.
        CodePushContext context = new CodePushContext(current, currentFolder, root + "/new", hash(expected),
                "index.android.bundle", baseBundle, publicKey);
        // The progress callback must return Void, hence null.
        manager.downloadPackage(new UpdatePackage(update), context, (received, total) -> null);
        assertEquals(files(expected), read(new File(root, "new")));
    }

    /** The published form of the folder hash, worked out here on its own. */
    private static String hash(Object... pathsAndContents) throws Exception {
        // Builds the JSON text by hand: TreeMap order matches the String sort HashUtils uses, and
        // these paths and hashes need no escaping. For example, {BUNDLE: "bundle"} gives
        // ["CodePush/index.android.bundle:<hex>"].
        StringJoiner manifest = new StringJoiner(",", "[", "]");
        for (Map.Entry<String, String> file : files(pathsAndContents).entrySet()) {
            // Leaves out the JWT by its file suffix, as HashUtils does by its name.
            if (!file.getKey().endsWith(".codepushrelease")) {
                manifest.add('"' + file.getKey() + ':' + sha256(file.getValue().getBytes(ISO_8859_1)) + '"');
            }
        }
        return sha256(manifest.toString().getBytes(UTF_8));
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String jwt(KeyPair keys, String contentHash) throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256),
                new JWTClaimsSet.Builder().claim("contentHash", contentHash).build());
        jwt.sign(new RSASSASigner((RSAPrivateKey) keys.getPrivate()));
        return jwt.serialize();
    }

    private static String pem(KeyPair keys) {
        // The MIME encoder breaks lines at 76 characters; SignatureUtils strips them as
        // whitespace.
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    private String serve(String name, byte[] body) {
        served.put("/" + name, body);
        // Returns an absolute URL on the server's actual port.
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    private String write(String folder, Object... pathsAndContents) throws Exception {
        for (Map.Entry<String, String> file : files(pathsAndContents).entrySet()) {
            // With folder "" the path has a double slash, which File resolves to root itself.
            File target = new File(root + "/" + folder, file.getKey());
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), file.getValue().getBytes(ISO_8859_1));
        }
        return root + "/" + folder;
    }

    private static byte[] zip(Object... pathsAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files(pathsAndContents).entrySet()) {
                // Entries go in sorted path order, and ISO-8859-1 restores the exact bytes of
                // byte[] contents.
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(ISO_8859_1));
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] diff(String from, String to) throws Exception {
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        // A jbsdiff patch over the UTF-8 bytes, in the form BelvelinPatch applies.
        Diff.diff(from.getBytes(UTF_8), to.getBytes(UTF_8), patch);
        return patch.toByteArray();
    }

    private static String binaryBundle() throws Exception {
        // Read relative to the working directory, this is the bundle the tests treat as the
        // binary's base.
        return Files.readString(Paths.get("src/main/assets/index.android.bundle"));
    }

    /** Adds each named drawable of the binary at its package path, with its own bytes. */
    private static Object[] icons(Object[] pathsAndContents, String density, String... names) throws Exception {
        // Copies into a new list so that the input array is left unchanged, which lets calls nest.
        List<Object> all = new ArrayList<>(Arrays.asList(pathsAndContents));
        for (String name : names) {
            all.add("CodePush/" + ICON.formatted(density, name));
            all.add(Files.readAllBytes(Paths.get("src/main/res", ICON.formatted(density, name))));
        }
        return all.toArray();
    }

    /** Paths and contents (String or byte[]) as a sorted map, each content's bytes as ISO-8859-1 text. */
    private static Map<String, String> files(Object... pathsAndContents) {
        Map<String, String> files = new TreeMap<>();
        // Pairs sit at even and odd indexes; an odd-length array throws, and a repeated path keeps
        // its last content.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            Object content = pathsAndContents[i + 1];
            files.put((String) pathsAndContents[i], content instanceof byte[]
                    ? new String((byte[]) content, ISO_8859_1) : (String) content);
        }
        return files;
    }

    private static Map<String, String> read(File folder) throws Exception {
        Map<String, String> files = new TreeMap<>();
        // Only regular files count, so empty folders do not affect the comparison; a missing
        // folder makes Files.walk throw.
        try (Stream<Path> paths = Files.walk(folder.toPath()).filter(Files::isRegularFile)) {
            for (Path path : paths.toList()) {
                files.put(folder.toPath().relativize(path).toString(), Files.readString(path, ISO_8859_1));
            }
        }
        return files;
    }
}
