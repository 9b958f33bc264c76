/*
 * Three standalone App entry points experiment with a 3D morphable face model. One fits the
 * model's reference mesh to a random instance of the same model with L-BFGS over a Huber loss
 * between distance fields. It then keeps only the reference points whose closest-point match stays
 * within 2.0 in both directions. Another renders a face lit by spherical-harmonics coefficients of
 * one fixed direction, for one to six bands, and writes each image. The third renders ten random
 * faces with and without expression and shows them in a grid.
 */
import java.io.File
import java.net.URI

import scalismo.color.RGBA
import scalismo.common.{DifferentiableField, PointId}
import scalismo.geometry.{EuclideanVector, _3D}
import scalismo.mesh.TriangleMesh
import scalismo.numerics._
import scalismo.registration.{
  GaussianProcessTransformationSpace,
  L2Regularizer,
  MeanHuberLossMetric,
  Registration
}
import scalismo.statisticalmodel.{DiscreteLowRankGaussianProcess, LowRankGaussianProcess}
import scalismo.faces.gui.GUIBlock._
import scalismo.faces.gui.ImagePanel
import scalismo.faces.image.PixelImageOperations.stitchHorizontal
import scalismo.faces.image._
import scalismo.faces.io.{MoMoIO, PixelImageIO}
import scalismo.faces.numerics.SphericalHarmonics
import scalismo.faces.parameters.{MoMoInstance, RenderParameter, SphericalHarmonicsLight}
import scalismo.faces.sampling.face.MoMoRenderer
import breeze.linalg.DenseVector

import scala.reflect.ClassTag

object RobustRegistration extends App {
  scalismo.initialize()
  implicit val rng = scalismo.utils.Random(1024)

  /**
   * args(0) throws when no argument is given, and .get throws when the model file cannot be read.
   */
  val model = MoMoIO.read(new File(args(0))).get.neutralModel
  val discreteLowRankGP: DiscreteLowRankGaussianProcess[_3D, TriangleMesh, EuclideanVector[_3D]] = model.shape
  /**
   * Nearest-neighbour interpolation extends the GP from mesh vertices to any 3D point, so
   * transformations can be evaluated off the vertices.
   */
  val lowRankGP: LowRankGaussianProcess[_3D, EuclideanVector[_3D]] = discreteLowRankGP.interpolateNearestNeighbor

  /**
   * The target is drawn from the same model, so a shape matching it lies within the model's span.
   */
  val targetMesh: TriangleMesh[_3D] = model.instance(model.sampleCoefficients())
  val referenceMesh: TriangleMesh[_3D] = discreteLowRankGP.domain
  val transformationSpace: GaussianProcessTransformationSpace[_3D] = GaussianProcessTransformationSpace(lowRankGP)
  val fixedImage: DifferentiableField[_3D, Float] = referenceMesh.operations.distanceField
  val movingImage: DifferentiableField[_3D, Float] = targetMesh.operations.distanceField
  val sampler: FixedPointsUniformMeshSampler3D = FixedPointsUniformMeshSampler3D(referenceMesh, 200)
  val metric: MeanHuberLossMetric[_3D, Float] = MeanHuberLossMetric(fixedImage, movingImage, transformationSpace, sampler.samplePoints)
  val optimizer: LBFGSOptimizer = LBFGSOptimizer(50)
  val regularizer: L2Regularizer[_3D] = L2Regularizer[_3D]()
  /**
   * 1e-3 weights the L2 penalty on the coefficients against the Huber metric.
   */
  val registration: Registration[_3D] = Registration(metric, regularizer, 1e-3, optimizer)
  /**
   * Zero coefficients start the fit at the GP mean deformation.
   */
  val initialCoefficients: DenseVector[Double] = DenseVector.zeros[Double](lowRankGP.rank)
  val registrationIterator: Iterator[registration.RegistrationState] = registration.iterator(initialCoefficients)
  /**
   * toSeq forces the whole iterator, printing each objective, and last takes the final state after
   * at most 50 L-BFGS iterations.
   */
  val registrationResult: registration.RegistrationState = registrationIterator.map { state => println(s"objective: ${state.value}"); state }.toSeq.last
  val registrationTransformation: scalismo.registration.GaussianProcessTransformation[_3D] = transformationSpace.transformationForParameters(registrationResult.parameters)
  val robustRegisteredMesh: TriangleMesh[_3D] = referenceMesh.transform(registrationTransformation)

  // keep points whose closest-point correspondence holds in both directions
  val likelyCorrespondences: IndexedSeq[PointId] = {
    val distanceThreshold = 2.0
    referenceMesh.pointSet.pointIds.filter { pid =>
      val pt = robustRegisteredMesh.pointSet.point(pid)
      val forwardCP = targetMesh.operations.closestPointOnSurface(pt)
      // For example, a registered point whose closest target point is 2.5 away is dropped, while
      // one at 1.5 moves on to the backward test.
      if (forwardCP.distance > distanceThreshold) false
      else {
        val backwardCP = robustRegisteredMesh.operations.closestPointOnSurface(forwardCP.point)
        if (backwardCP.distance > distanceThreshold) false
        else true
      }
    }.toIndexedSeq
  }
  /**
   * Only ids that passed both tests survive the mask; contains scans the sequence once per
   * reference point.
   */
  val croppedReference: TriangleMesh[_3D] = referenceMesh.operations.maskPoints(pid => likelyCorrespondences.contains(pid)).transformedNearestNeighbor()

  println(s"kept ${likelyCorrespondences.size} points")
  val reducedSampler: FixedPointsUniformMeshSampler3D = FixedPointsUniformMeshSampler3D(croppedReference, 200)

}

object InterpolatePointToAmbient extends App {
  scalismo.initialize()

  val bfm = MoMoIO.read(new File(args.headOption.getOrElse("C:/projects/data/models/model-bfm.h5"))).get.neutralModel
  val renderer = MoMoRenderer(bfm, RGBA.BlackTransparent).cached(5)
  /**
   * One zero coefficient per part and an empty URI give a fixed face that every band count renders
   * with.
   */
  val rps = RenderParameter.defaultSquare.withMoMo(MoMoInstance(IndexedSeq(0.0), IndexedSeq(0.0), IndexedSeq(0.0), new URI("")))

  val lightDirection = EuclideanVector(0.9, 0.7, 0.8)
  def pointToSh(v: EuclideanVector[_3D], shOrder: Int): SphericalHarmonicsLight = {
    // n bands need n*n coefficients, so 3 bands give 9 basis values.
    val coefficientCount = shOrder * shOrder
    val sh = new DenseVector[Double](coefficientCount)
    var i = 0
    while (i < coefficientCount) {
      sh(i) = SphericalHarmonics.shBasisFunctionDirect(i, v)
      i += 1
    }
    println(sh)
    // Each value is repeated for red, green and blue, giving white light: 9 coefficients become a
    // 27-entry vector.
    val shColor = DenseVector(sh.map(sh => Array(sh, sh, sh)).toArray.flatten)
    SphericalHarmonicsLight.fromBreezeVector(shColor)
  }

  // Bands 1 to 6 are written to bandTest_1.png through bandTest_6.png.
  for (nBands <- 1 until 7) {
    val sh = pointToSh(lightDirection, nBands)
    val img = renderer.renderImage(rps.withEnvironmentMap(sh))
    PixelImageIO.write(img, new File(s"./bandTest_$nBands.png"))
  }

}

object RandomFaces extends App {

  def stitchVertical[Pixel: ClassTag](images: IndexedSeq[PixelImage[Pixel]]): PixelImage[Pixel] = {
    require(images.nonEmpty, "set of images to stich must not be empty")

    val widths = images.map(_.width)
    val heights = images.map(_.height)
    val totalHeight = heights.sum
    // Prefix sums of heights give each image's top row: heights 100 and 80 give offsets 0, 100,
    // 180.
    val yOffsets = heights.scanLeft(0)(_ + _)
    val maxWidth = widths.max

    def imageData(x: Int, y: Int): Pixel = {
      // The first offset above y, minus one, picks the image: with offsets 0, 100, 180, y = 120
      // gives index 1 and row 20 of the second image.
      val ind = yOffsets.indexWhere(_ > y) - 1
      images(ind)(x, y - yOffsets(ind))
    }
    // use first image as template, so image type matches
    PixelImage.fromTemplate(images.head, maxWidth, totalHeight)(imageData)
  }

  scalismo.initialize()
  implicit val rng = scalismo.utils.Random(1024)
  // begin playground -----

  private val modelFile = new File(args.headOption.getOrElse("C:/projects/data/models/model2019_bfm_nomouth_marginalized.h5"))

  /**
   * The full model keeps its expression part, which the renderer below uses.
   */
  val bfm = MoMoIO.read(modelFile).get
  val expRenderer = MoMoRenderer(bfm, RGBA.White)
  val neutralRenderer = MoMoRenderer(bfm.neutralModel, RGBA.White)
  val rps = RenderParameter.defaultSquare

  val img = stitchHorizontal(
    for (i <- 0 until 10) yield {
      val coefficients = bfm.sampleCoefficients()
      // The same coefficients go to both renderers; the neutral model has no expression part, so
      // the stacked pair differs only by expression.
      val neutral = neutralRenderer.renderImage(rps.copy(momo = MoMoInstance.fromCoefficients(coefficients, modelFile.toURI)))
      val exp = expRenderer.renderImage(rps.copy(momo = MoMoInstance.fromCoefficients(coefficients, modelFile.toURI)))
      stitchVertical(IndexedSeq(neutral, exp))
    }
  )
  ImagePanel(img).displayIn("bla")
}
