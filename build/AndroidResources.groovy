// Runs in the app module at generate-sources. Puts each .aar dependency's classes.jar (unpacked by
// the aggregator) on the classpath in place of the .aar, then runs Debian's aapt over the app's
// and the libraries' resources: R.java for the app and every library package, and the resource
// apk Robolectric loads.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion

// A library met both as jar and as aar can resolve at two versions: keep the highest, at the
// widest scope.
def duplicates = project.artifacts.groupBy { "${it.groupId}:${it.artifactId}" }.values().findAll { it.size() > 1 }
def dropped = duplicates.collectMany { list ->
    def best = list.max { new ComparableVersion(it.baseVersion) }
    if (list.any { it.scope == 'compile' }) best.scope = 'compile'
    list - best
}
project.artifacts = new LinkedHashSet(project.artifacts - dropped)

def aarDir = new File(project.properties['aar.dir'])
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
project.artifacts.findAll { it.type == 'aar' }.each {
    it.file = new File(aarDir, "${it.artifactId}-${it.baseVersion}/classes.jar")
    it.artifactHandler = handler
}

def base = project.basedir
def gen = new File(project.build.directory, 'generated-sources/r')
gen.mkdirs()
def libraries = project.artifacts.collect { new File(aarDir, "${it.artifactId}-${it.baseVersion}") }
    .findAll { new File(it, 'AndroidManifest.xml').exists() }
// The libraries with resources of their own, each with the package its R class is in.
def packageOf = libraries.findAll { new File(it, 'R.txt').length() > 0 }.collectEntries {
    [it, (new File(it, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]]
}
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
    '--no-version-vectors', '-M', "$base/src/main/AndroidManifest.xml",
    '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', "$base/src/main/res"]
libraries.each { if (new File(it, 'res').exists()) command += ['-S', "$it/res"] }
command += ['--extra-packages', packageOf.values().toUnique().join(':'), '-J', gen.path,
    '-F', new File(project.build.directory, 'resources.ap_').path]
def process = command.execute()
def output = new StringBuffer()
process.consumeProcessOutput(output, output)
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$output")

// aapt left out the styleable entries it could not build (android:lStar); library bytecode
// still reads their indices, so they are added back from the library's R.txt.
packageOf.each { lib, pkg ->
    def rTxt = new File(lib, 'R.txt')
    def rJava = new File(gen, pkg.replace('.', '/') + '/R.java')
    def text = rJava.text
    def missing = rTxt.readLines().findAll { it.startsWith('int styleable ') }.collect { it.split(' ') }
        .findAll { !text.contains(" ${it[2]}=") && !text.contains(" ${it[2]} =") }
    if (missing) {
        def fields = missing.collect { "        public static int ${it[2]} = ${it[3]};\n" }.join()
        rJava.text = text.replaceFirst(/(public static final class styleable \{\n)/, '$1' + fields)
    }
}
project.addCompileSourceRoot(gen.path)
