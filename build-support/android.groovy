// Runs inside Maven (gmavenplus-plugin, phase initialize). Bindings: project, session, log.
//  1. resolves the Android dependency list (pom property android.dependencies) the way Gradle would
//     (highest version wins, POM <dependencyManagement> acts as constraints, aar/jar picked by packaging),
//  2. unpacks every aar, puts classes.jar (+ libs/*.jar) on the compile/test classpath,
//  3. runs Debian aapt over app res + all aar res -> target/resources.ap_ + the final symbol table (R.txt),
//  4. writes R.java for the app packages (whole table) and for every library package
//     (symbols from the aar's R.txt, ids from the final table) into target/generated-sources/r.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

import java.util.zip.ZipFile

long t0 = System.currentTimeMillis()
def props = project.properties
def repoSystem = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def remotes = project.remoteProjectRepositories
File target = new File(project.build.directory)
File aarRoot = new File(target, 'aars')
File genR = new File(target, 'generated-sources/r')

// ---------------------------------------------------------------- 1. resolution
def roots = []   // [ga, version, testOnly]
def platforms = []  // BOMs: their <dependencyManagement> constrains every module in the graph
props['android.dependencies'].readLines()*.trim().findAll { it && !it.startsWith('#') }.each { String line ->
    if (line.startsWith('platform ')) { platforms << line.substring(9).trim(); return }
    boolean test = line.startsWith('test ')
    if (test) line = line.substring(5).trim()
    def p = line.split(':')
    roots << [p[0] + ':' + p[1], p[2], test]
}
def mavenArts = project.artifacts as List
// aars Maven itself pulled in (e.g. androidx.test:monitor via robolectric) are handled here too
mavenArts.findAll { it.type == 'aar' }.each { roots << [it.groupId + ':' + it.artifactId, it.baseVersion, it.scope == 'test'] }
def floors = [:]   // versions Maven picked for plain jars: never go below them
mavenArts.findAll { it.type != 'aar' }.each { floors[it.groupId + ':' + it.artifactId] = it.baseVersion }

def newer = { String a, String b -> b == null || new ComparableVersion(a) > new ComparableVersion(b) }
def plain = { String v ->   // "[1.6.1]" / "[1.2,)" / "1.0" -> a concrete version (Gradle treats these as preferences)
    if (v ==~ /^[\[\(].*[\]\)]$/) {
        def parts = v.substring(1, v.length() - 1).split(',', -1)*.trim()
        return parts[0] ?: parts[-1]
    }
    v
}
def descCache = [:]
def descriptor = { String ga, String v ->
    descCache.computeIfAbsent(ga + ':' + v) {
        def (g, a) = ga.split(':')
        // fail loudly on a missing POM (the descriptor reader silently returns an empty one)
        repoSystem.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, 'pom', v), remotes, null))
        def r = repoSystem.readArtifactDescriptor(repoSession,
                new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', v), remotes, null))
        if (r.exceptions) throw new IllegalStateException("cannot read POM of ${ga}:${v}: ${r.exceptions*.message}")
        r
    }
}

def sel = [:]
roots.each { ga, v, t -> if (newer(plain(v), sel[ga])) sel[ga] = plain(v) }
def order = []          // BFS order of the last pass (used for resource overlay priority)
def mainReach = [] as Set
boolean changed = true
int passes = 0
while (changed) {
    changed = false; passes++
    def cons = [:]
    platforms.each { String coord ->
        def (g, a, v) = coord.split(':')
        descriptor(g + ':' + a, v).managedDependencies.each { md ->
            def mga = md.artifact.groupId + ':' + md.artifact.artifactId
            if (newer(plain(md.artifact.version), cons[mga])) cons[mga] = plain(md.artifact.version)
        }
    }
    def visited = [] as Set
    order = []
    mainReach = [] as Set
    def queue = new ArrayDeque()
    roots.each { ga, v, t -> queue << [ga, !t] }
    while (queue) {
        def (String ga, boolean main) = queue.poll()
        if (!visited.add(ga + (main ? '#m' : '#t'))) continue
        if (!order.contains(ga)) order << ga
        if (main) mainReach << ga
        def d = descriptor(ga, sel[ga])
        d.managedDependencies.each { md ->
            def mga = md.artifact.groupId + ':' + md.artifact.artifactId
            if (md.artifact.version && newer(plain(md.artifact.version), cons[mga])) cons[mga] = plain(md.artifact.version)
        }
        d.dependencies.each { dep ->
            if (dep.optional || !(dep.scope in ['compile', 'runtime', ''])) return
            def dga = dep.artifact.groupId + ':' + dep.artifact.artifactId
            def dv = plain(dep.artifact.version)
            if (newer(dv, sel[dga])) { sel[dga] = dv; changed = true }
            queue << [dga, main]
        }
    }
    sel.keySet().each { ga ->
        // KMP: "foo-android"/"foo-jvm" is the same component as "foo" for Gradle (available-at), so share constraints
        def root = ga.replaceFirst(/-(android|jvm)$/, '')
        [cons[ga], cons[root], floors[ga]].each { cv -> if (cv && newer(cv, sel[ga])) { sel[ga] = cv; changed = true } }
    }
}
log.info("android deps: ${order.size()} modules resolved in ${passes} passes")

// ---------------------------------------------------------------- 2. files, unpack, classpath
// Debian's aapt is Android 10's (framework-res API 29): it cannot compile resources that need newer
// platform attributes, nor aapt2-only syntax. Work-arounds, applied once when an aar is unpacked:
String RES_FIX_VERSION = 'resfix-5'
int MAX_API = 29
def skipEntry = { String name ->            // res/<type>-...-vNN/ with NN > 29: Android 11+ only resources
    def m = (name =~ /^res\/[^\/]*-v(\d+)\//)
    m.find() && (m.group(1) as int) > MAX_API
}
def fixRes = { File res ->
    if (!res.isDirectory()) return
    def xmls = []
    res.eachFileRecurse { if (it.name.endsWith('.xml')) xmls << it }
    // <macro name="x">value</macro> (aapt2 only): inline every @macro/x, drop the definitions
    def macros = [:]
    xmls.findAll { it.parentFile.name.startsWith('values') }.each { f ->
        (f.text =~ /<macro name="([^"]+)">([^<]*)<\/macro>/).each { all, n, v -> macros[n] = v.trim() }
    }
    xmls.each { File f ->
        String t = f.text, o = t
        if (macros) {
            t = t.replaceAll(/\s*<macro name="[^"]+">[^<]*<\/macro>/, '')
            t = t.replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { all, n -> macros[n] ?: all }
        }
        // android:lStar (API 31) in styleables / colour state lists
        t = t.replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
        t = t.replaceAll(/\s+android:lStar="[^"]*"/, '')
        // aapt2 resolves forward @id/ references, aapt 1 only creates ids via @+id/
        if (!f.parentFile.name.startsWith('values')) t = t.replace('"@id/', '"@+id/')
        // aapt2 accepts a fraction in <dimen>, aapt 1 needs it spelled as an item with format="fraction"
        t = t.replaceAll(/<dimen name="([^"]+)">\s*([0-9.]+%p?)\s*<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
        // aapt2 shorthand <id name="x"/> -> <item type="id" name="x"/>
        t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        t = t.replaceAll(/<id name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
        // aapt2 tolerates a format on a platform attr inside <declare-styleable>, aapt 1 does not
        t = t.replaceAll(/<attr format="[^"]*" name="(android:[^"]+)"/, '<attr name="$1"')
        t = t.replaceAll(/<attr name="(android:[^"]+)" format="[^"]*"/, '<attr name="$1"')
        if (t != o) f.text = t
    }
}
def resolveFile = { String g, String a, String ext, String v ->
    repoSystem.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, ext, v), remotes, null)).artifact.file
}
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def injected = []
def aars = []   // [ga, dir] in overlay order
def mk = { String g, String a, String v, String classifier, boolean main, File f ->
    def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, main ? 'compile' : 'test', 'jar', classifier, handler)
    art.file = f
    art.resolved = true
    injected << art
}
order.each { String ga ->
    def (g, a) = ga.split(':')
    def v = sel[ga]
    boolean main = mainReach.contains(ga)
    File pom = resolveFile(g, a, 'pom', v)
    def m = (pom.text =~ /(?s)<packaging>\s*([^<\s]+)\s*<\/packaging>/)
    String packaging = m.find() ? m.group(1) : 'jar'
    if (packaging == 'pom') return
    if (packaging == 'aar') {
        File aar = resolveFile(g, a, 'aar', v)
        File dir = new File(aarRoot, "${g}__${a}__${v}")
        File marker = new File(dir, '.unpacked')
        if (!marker.exists() || !marker.text.endsWith(RES_FIX_VERSION) || marker.lastModified() < aar.lastModified()) {
            dir.deleteDir(); dir.mkdirs()
            new ZipFile(aar).withCloseable { z ->
                z.entries().each { e ->
                    if (skipEntry(e.name)) return
                    File out = new File(dir, e.name)
                    if (e.directory) { out.mkdirs(); return }
                    out.parentFile.mkdirs()
                    out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
                }
            }
            fixRes(new File(dir, 'res'))
            marker.text = aar.path + '\n' + RES_FIX_VERSION
        }
        if (new File(dir, 'classes.jar').exists()) mk(g, a, v, null, main, new File(dir, 'classes.jar'))
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { mk(g, a, v, it.name - '.jar', main, it) }
        aars << [ga, dir]
    } else {
        mk(g, a, v, null, main, resolveFile(g, a, 'jar', v))
    }
}
def ours = order as Set
def kept = project.artifacts.findAll { it.type != 'aar' && !ours.contains(it.groupId + ':' + it.artifactId) }
project.setResolvedArtifacts(new LinkedHashSet(kept + injected))
log.info("android deps: ${aars.size()} aars unpacked, ${injected.size()} jars injected into classpath")
new File(target, 'android-classpath.txt').text = injected.collect { "${it.scope} ${it.groupId}:${it.artifactId}:${it.version} ${it.file}" }.join('\n') + '\n'
log.info("android deps: step 1+2 took ${System.currentTimeMillis() - t0} ms")

// ---------------------------------------------------------------- 3. aapt: resources.ap_ + final R.txt
long t1 = System.currentTimeMillis()
String appPkg = props['android.app.package']
def extraApp = (props['android.app.extraRPackages'] ?: '').split(':').findAll { it } as List
File manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
File appRes = new File(project.basedir, 'src/main/res')
File symbolsDir = new File(target, 'aapt')
File apk = new File(target, 'resources.ap_')
genR.deleteDir(); genR.mkdirs(); new File(symbolsDir, 'java').mkdirs()
def libPkgs = [:]   // package -> [R.txt files]
aars.each { ga, File dir ->
    File rtxt = new File(dir, 'R.txt')
    def m = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)
    if (rtxt.exists() && rtxt.length() > 0 && m.find()) libPkgs.computeIfAbsent(m.group(1)) { [] } << rtxt
}
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', new File(symbolsDir, 'java').path, '-F', apk.path, '--output-text-symbols', symbolsDir.path]
cmd += ['-S', appRes.path]
aars.each { ga, File dir -> if (new File(dir, 'res').isDirectory()) cmd += ['-S', new File(dir, 'res').path] }
new File(target, 'aapt-command.txt').text = cmd.join(' \\\n  ') + '\n'
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
String out = proc.inputStream.text
int rc = proc.waitFor()
new File(target, 'aapt-output.txt').text = out
if (rc != 0) {
    log.error(out.readLines().take(60).join('\n'))
    throw new IllegalStateException("aapt failed (exit ${rc}), see target/aapt-output.txt")
}
log.info("android res: aapt packaged ${aars.count { new File(it[1], 'res').isDirectory() }} library res dirs in ${System.currentTimeMillis() - t1} ms")

// ---------------------------------------------------------------- 4. R classes (app packages + library packages)
long t2 = System.currentTimeMillis()
// final table: type -> name -> id (styleable children: 'styleable-index' -> name -> index)
def ids = [:].withDefault { [:] }
new File(symbolsDir, 'R.txt').eachLine { String line ->
    def p = line.split(' ', 4)
    if (p[0] == 'int[]') {
        return
    } else if (p[1] == 'styleable') {
        // int styleable Foo_bar 3
        ids['styleable-index'][p[2]] = p[3] as int
    } else {
        ids[p[1]][p[2]] = Integer.decode(p[3])
    }
}
// children of each styleable (from index lines) with their attribute ids
def styleChildren = [:].withDefault { [:] }   // styleable -> childSuffix -> attrId
def styleArrays = [:]
new File(symbolsDir, 'R.txt').eachLine { String line ->
    if (line.startsWith('int[] styleable ')) {
        def m = (line =~ /int\[\] styleable (\S+) \{ ?(.*?) ?\}/)
        if (m.find()) styleArrays[m.group(1)] = m.group(2).trim() ? m.group(2).split(',')*.trim().collect { Integer.decode(it) } : []
    }
}
ids['styleable-index'].each { String child, int idx ->
    // longest styleable name that prefixes the child name
    String owner = styleArrays.keySet().findAll { child.startsWith(it + '_') }.max { it.length() }
    if (owner != null && idx < styleArrays[owner].size()) styleChildren[owner][child.substring(owner.length() + 1)] = styleArrays[owner][idx]
}
// platform attribute ids of the SDK the tests run on (android-all), for android:* attrs aapt 29 does not know
def androidAll = project.artifacts.find { it.artifactId == 'android-all' }.file
def platformAttrs = [:]
new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null).withCloseable { cl ->
    cl.loadClass('android.R$attr').fields.each { platformAttrs[it.name] = it.getInt(null) }
}
int missing = 0
def missingNames = []
def hex = { int v -> String.format('0x%08x', v) }
def writeR = { String pkg, Map byType ->
    File f = new File(genR, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.withWriter('UTF-8') { w ->
        w << "/* generated by build-support/android.groovy */\npackage ${pkg};\n\npublic final class R {\n"
        byType.each { String type, Map fields ->
            w << "  public static final class ${type} {\n"
            fields.each { String n, String v ->
                if (v.startsWith('{')) w << "    public static final int[] ${n} = ${v};\n"
                else w << "    public static final int ${n} = ${v};\n"
            }
            w << "  }\n"
        }
        w << "}\n"
    }
}
// app packages: the whole final table, exactly as aapt numbered it
def appTable = new TreeMap().withDefault { new LinkedHashMap() }
new File(symbolsDir, 'R.txt').eachLine { String line ->
    def p = line.split(' ', 4)
    appTable[p[1]][p[2]] = p[0] == 'int[]' ? p[3].replace('{', '{ ').replace('}', ' }').replaceAll(/\s+/, ' ') : p[3]
}
([appPkg] + extraApp).each { writeR(it, appTable) }
libPkgs.each { String pkg, List<File> rtxts ->
    if (pkg == appPkg || extraApp.contains(pkg)) return
    def byType = new TreeMap().withDefault { new TreeMap() }     // type -> name -> value string
    def styleDefs = [:]                                          // styleable -> children (suffixes) from the lib
    rtxts.each { File rt ->
        rt.eachLine { String line ->
            def p = line.split(' ', 4)
            if (p.size() < 3) return
            if (p[0] == 'int[]') { styleDefs.putIfAbsent(p[2], [] as LinkedHashSet) }
            else if (p[1] == 'styleable') {
                String owner = styleDefs.keySet().findAll { p[2].startsWith(it + '_') }.max { it.length() }
                if (owner) styleDefs[owner] << p[2].substring(owner.length() + 1)
            } else {
                Integer id = ids[p[1]][p[2]]
                if (id == null) { missing++; missingNames << "${pkg} ${p[1]} ${p[2]}"; id = 0 }
                byType[p[1]][p[2]] = hex(id)
            }
        }
    }
    // styleables: children = lib's children, ids from the final table (or the platform), sorted by id
    styleDefs.each { String name, Set children ->
        def resolved = children.collect { String c ->
            Integer id = styleChildren[name][c]
            if (id == null && c.startsWith('android_')) id = platformAttrs[c.substring(8)]
            if (id == null) id = ids['attr'][c]
            if (id == null) { missing++; missingNames << "${pkg} styleable-child ${name}_${c}"; id = 0 }
            [c, id]
        }.sort { a, b -> Integer.compareUnsigned(a[1], b[1]) }
        byType['styleable'][name] = '{ ' + resolved.collect { hex(it[1]) }.join(', ') + ' }'
        resolved.eachWithIndex { r, i -> byType['styleable'][name + '_' + r[0]] = i as String }
    }
    writeR(pkg, byType)
}
project.addCompileSourceRoot(genR.path)
new File(target, 'r-missing-symbols.txt').text = missingNames.join('\n') + '\n'
log.info("android res: R classes for ${libPkgs.size()} library packages + ${1 + extraApp.size()} app packages in ${System.currentTimeMillis() - t2} ms (${missing} symbols without a final id -> 0)")
