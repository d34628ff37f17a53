// Runs in the aggregator at validate, before the app module resolves anything.
// Gradle-written POMs name their Android libraries without <type>aar</type>, so Maven asks for
// .jar files that do not exist. For each of them the .aar's classes.jar is installed locally as
// that jar; every .aar met is unpacked to target/aar/<artifactId>-<version>/ with its resources
// made readable by Debian's aapt (v1).
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.installation.InstallRequest
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def app = session.projects.find { it.artifactId == 'thesis-app' }
def repos = app.remoteProjectRepositories
def out = new File(project.build.directory, 'aar')

def toAether = { d ->
    new Dependency(new DefaultArtifact(d.groupId, d.artifactId, d.classifier ?: '',
        d.type == 'aar' ? 'aar' : 'jar', d.version), d.scope)
}
def request = new CollectRequest(app.dependencies.collect(toAether),
    app.dependencyManagement.dependencies.collect(toAether), repos)
def root = system.collectDependencies(repoSession, request).root

def resolve = { artifact ->
    try { system.resolveArtifact(repoSession, new ArtifactRequest(artifact, repos, null)).artifact }
    catch (Exception ignored) { null }
}

def unpack = { artifact ->
    def dir = new File(out, "${artifact.artifactId}-${artifact.baseVersion}")
    if (new File(dir, 'classes.jar').exists()) return dir
    dir.mkdirs()
    new ZipFile(artifact.file).withCloseable { zip ->
        zip.entries().each { entry ->
            def name = entry.name
            if (entry.directory || !(name == 'classes.jar' || name == 'R.txt' ||
                name == 'AndroidManifest.xml' || name.startsWith('res/'))) return
            def file = new File(dir, name)
            file.parentFile.mkdirs()
            if (name.startsWith('res/values') && name.endsWith('.xml')) {
                // aapt v1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
                file.text = zip.getInputStream(entry).getText('UTF-8')
                    .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/(?s)<attr name="android:lStar"\s*\/>/, '')
                    .replaceAll(/(?s)<item name="android:lStar">.*?<\/item>/, '')
            } else {
                file.bytes = zip.getInputStream(entry).bytes
            }
        }
    }
    if (!new File(dir, 'classes.jar').exists()) {
        new java.util.jar.JarOutputStream(new FileOutputStream(new File(dir, 'classes.jar'))).close()
    }
    dir
}

def seen = [] as Set
def visit
visit = { node ->
    def artifact = node.artifact
    if (artifact != null && seen.add(artifact.toString())) {
        if (artifact.extension == 'aar') {
            def aar = resolve(artifact)
            if (aar != null) unpack(aar)
        } else if (artifact.extension == 'jar') {
            def jar = resolve(artifact)
            def aarArtifact = new DefaultArtifact(artifact.groupId, artifact.artifactId,
                artifact.classifier, 'aar', artifact.version)
            // A jar installed by an earlier run still needs its .aar unpacked again after a clean.
            def local = new File(repoSession.localRepository.basedir,
                repoSession.localRepositoryManager.getPathForLocalArtifact(aarArtifact))
            def aar = (jar == null || local.exists()) ? resolve(aarArtifact) : null
            if (aar != null) {
                def dir = unpack(aar)
                if (jar == null) {
                    system.install(repoSession, new InstallRequest()
                        .addArtifact(artifact.setFile(new File(dir, 'classes.jar'))))
                    log.info("Installed ${artifact} from its .aar")
                }
            }
        }
    }
    node.children.each { visit(it) }
}
visit(root)
