// Stand-in for scalismo-faces: only what Playground.scala calls; MoMoRenderer is a plain point renderer.
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import javax.imageio.ImageIO
import javax.swing._
import breeze.linalg.DenseVector
import io.jhdf.HdfFile
import scala.util.{Try, Using}
import scalismo.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.io.PixelImageIO
import scalismo.faces.momo.MoMo
import scalismo.faces.parameters.{MoMoInstance, RenderParameter}
import scalismo.faces.numerics.SphericalHarmonics
import scalismo.geometry.{EuclideanVector, _3D}
import scalismo.mesh.TriangleMesh
import scalismo.statisticalmodel.DiscreteLowRankGaussianProcess
import scalismo.utils.Random

package scalismo.faces.momo {
  case class MoMo(shape: MoMo.ModelGP, color: MoMo.ModelGP, expression: MoMo.ModelGP) {
    def neutralModel = copy(expression = expression.copy(basis = IndexedSeq()))

    def sampleCoefficients()(implicit rng: Random) = {
      def sample(gp: MoMo.ModelGP) = gp.basis.map(_ => rng.scalaRandom.nextGaussian())
      MoMoInstance(sample(shape), sample(color), sample(expression), new URI(""))
    }

    def instance(coefficients: MoMoInstance) =
      TriangleMesh(shape.domain.points.lazyZip(shape.instance(coefficients.shape)).lazyZip(expression.instance(coefficients.expression)).map(_ + _ + _), shape.domain.triangles)
  }

  object MoMo {
    type ModelGP = DiscreteLowRankGaussianProcess[_3D, TriangleMesh, EuclideanVector[_3D]]
  }
}

package scalismo.faces.image {
  case class PixelImage[A](width: Int, height: Int, pixels: IndexedSeq[A]) {
    def apply(x: Int, y: Int) = pixels(x + y * width)
  }

  object PixelImage {
    def fromTemplate[A](template: PixelImage[A], width: Int, height: Int)(f: (Int, Int) => A) =
      PixelImage(width, height, IndexedSeq.tabulate(width * height)(i => f(i % width, i / width)))
  }

  object PixelImageOperations {
    def stitchHorizontal[A](images: IndexedSeq[PixelImage[A]]) = {
      val xOffsets = images.scanLeft(0)(_ + _.width)
      PixelImage.fromTemplate(images.head, xOffsets.last, images.map(_.height).max) { (x, y) =>
        val i = xOffsets.lastIndexWhere(_ <= x)
        images(i)(x - xOffsets(i), y)
      }
    }
  }
}

package scalismo.faces.io {
  object MoMoIO {
    def read(file: File) = Using(new HdfFile(file)) { hdf =>
      def data[A](name: String) = hdf.getDatasetByPath(name).getData.asInstanceOf[A]
      def vectors(values: Array[Double]) = values.grouped(3).map(v => EuclideanVector(v(0), v(1), v(2))).toIndexedSeq
      val mesh = TriangleMesh[_3D](vectors(data("points")), data[Array[Int]]("triangles").grouped(3).map(_.toIndexedSeq).toIndexedSeq)
      def gp(name: String) = new MoMo.ModelGP(mesh, vectors(data(s"$name/mean")), data[Array[Array[Double]]](s"$name/basis").toIndexedSeq.map(vectors))
      MoMo(gp("shape"), gp("color"), gp("expression"))
    }
  }

  object PixelImageIO {
    def write(image: PixelImage[RGBA], file: File) = Try(ImageIO.write(toBufferedImage(image), "png", file))

    def toBufferedImage(image: PixelImage[RGBA]) = {
      val buffer = new BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB)
      def byte(c: Double) = (c.max(0).min(1) * 255).round.toInt
      buffer.setRGB(0, 0, image.width, image.height, image.pixels.map(c => byte(c.a) << 24 | byte(c.r) << 16 | byte(c.g) << 8 | byte(c.b)).toArray, 0, image.width)
      buffer
    }
  }
}

package scalismo.faces.gui {
  object ImagePanel {
    def apply(image: PixelImage[RGBA]) = new JLabel(new ImageIcon(PixelImageIO.toBufferedImage(image)))
  }

  object GUIBlock {
    implicit class Block(component: JComponent) {
      def displayIn(title: String) = new JFrame(title) {
        add(component)
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)
        pack()
        setVisible(true)
      }
    }
  }
}

package scalismo.faces.numerics {
  object SphericalHarmonics {
    def shBasisFunctionDirect[D](i: Int, v: EuclideanVector[D]): Double = {
      val (z, l) = (v.z / v.norm, math.sqrt(i).toInt)
      val m = i - l * l - l
      val a = m.abs
      var (previous, legendre) = (0.0, (1 to a).map(k => (2 * k - 1) * math.sqrt(1 - z * z)).product)
      for (k <- a + 1 to l) {
        val next = ((2 * k - 1) * z * legendre - (k + a - 1) * previous) / (k - a)
        previous = legendre
        legendre = next
      }
      val y = math.sqrt((2 * l + 1) / (4 * math.Pi) / (l - a + 1 to l + a).product) * legendre
      val phi = math.atan2(v.y, v.x)
      if (m == 0) y else math.sqrt(2) * y * (if (m > 0) math.cos(m * phi) else math.sin(a * phi))
    }
  }
}

package scalismo.faces.parameters {
  case class MoMoInstance(shape: IndexedSeq[Double], color: IndexedSeq[Double], expression: IndexedSeq[Double], modelURI: URI)

  object MoMoInstance {
    def fromCoefficients(coefficients: MoMoInstance, modelURI: URI) = coefficients.copy(modelURI = modelURI)
  }

  case class SphericalHarmonicsLight(coefficients: DenseVector[Double])

  object SphericalHarmonicsLight {
    def fromBreezeVector(coefficients: DenseVector[Double]) = SphericalHarmonicsLight(coefficients)
  }

  case class RenderParameter(momo: MoMoInstance, environmentMap: SphericalHarmonicsLight) {
    def withMoMo(momo: MoMoInstance) = copy(momo = momo)
    def withEnvironmentMap(environmentMap: SphericalHarmonicsLight) = copy(environmentMap = environmentMap)
  }

  object RenderParameter {
    /**
     * Holds only empty coefficients and a fixed light; the scalismo-faces default also carries
     * pose, camera and image size.
     */
    val defaultSquare = RenderParameter(
      MoMoInstance(IndexedSeq(), IndexedSeq(), IndexedSeq(), new URI("")),
      SphericalHarmonicsLight(DenseVector.tabulate(12)(i => Seq(2.0, 0, 1, 0)(i / 3))))
  }
}

package scalismo.faces.sampling.face {
  case class MoMoRenderer(model: MoMo, clearColor: RGBA) {
    /**
     * Ignores size and returns this renderer unchanged, while scalismo-faces wraps the renderer in
     * a cache.
     */
    def cached(size: Int) = this

    def renderImage(parameter: RenderParameter) = {
      val mesh = model.instance(parameter.momo)
      val colors = model.color.instance(parameter.momo.color)
      val normals = Array.fill(mesh.points.size)(EuclideanVector(0, 0, 0))
      for (t @ Seq(a, b, c) <- mesh.triangles; n = (mesh.points(b) - mesh.points(a)).crossproduct(mesh.points(c) - mesh.points(a)); i <- t)
        normals(i) = normals(i) + n
      val light = parameter.environmentMap.coefficients
      // Image size is fixed at 160 pixels here; scalismo-faces takes it from the render
      // parameter's image size.
      val size = 160
      val pixels = Array.fill(size * size)(clearColor)
      for (i <- mesh.points.indices.sortBy(mesh.points(_).z)) {
        val shade = (0 until light.length / 3).map(k => EuclideanVector(light(3 * k), light(3 * k + 1), light(3 * k + 2)) * SphericalHarmonics.shBasisFunctionDirect(k, normals(i))).reduce(_ + _)
        val color = RGBA(colors(i).x * shade.x, colors(i).y * shade.y, colors(i).z * shade.z, 1)
        val p = mesh.points(i)
        val (u, v) = (((p.x / 200 + 0.5) * size).toInt, ((0.5 - p.y / 200) * size).toInt)
        for (x <- u - 4 to u + 4; y <- v - 4 to v + 4 if x.min(y) >= 0 && x.max(y) < size) pixels(x + y * size) = color
      }
      PixelImage(size, size, pixels.toIndexedSeq)
    }
  }
}
