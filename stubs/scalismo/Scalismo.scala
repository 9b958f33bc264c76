// Stand-in for scalismo: only what Playground.scala calls.
import breeze.linalg.DenseVector
import breeze.optimize.{DiffFunction, LBFGS}
import scalismo.common.{DifferentiableField, PointId}
import scalismo.geometry.{_3D, EuclideanVector, Point}
import scalismo.mesh.TriangleMesh
import scalismo.numerics.LBFGSOptimizer
import scalismo.statisticalmodel.LowRankGaussianProcess
import scalismo.utils.Random

/**
 * Does nothing here, while scalismo's initialize loads its native libraries.
 */
package object scalismo { def initialize(): Unit = () }

package scalismo.utils {
  case class Random(seed: Long) {
    val scalaRandom = new scala.util.Random(seed)
  }
}

package scalismo.color {
  case class RGBA(r: Double, g: Double, b: Double, a: Double)

  object RGBA {
    val BlackTransparent = RGBA(0, 0, 0, 0)
    val White = RGBA(1, 1, 1, 1)
  }
}

package scalismo.geometry {
  trait _3D

  class EuclideanVector[D](val x: Double, val y: Double, val z: Double) {
    def +(v: EuclideanVector[D]) = new EuclideanVector[D](x + v.x, y + v.y, z + v.z)
    def -(v: EuclideanVector[D]) = new EuclideanVector[D](x - v.x, y - v.y, z - v.z)
    def *(s: Double) = new EuclideanVector[D](x * s, y * s, z * s)
    def dot(v: EuclideanVector[D]) = x * v.x + y * v.y + z * v.z
    def norm = math.sqrt(dot(this))
    def crossproduct(v: EuclideanVector[D]) = new EuclideanVector[D](y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x)
  }

  object EuclideanVector {
    def apply(x: Double, y: Double, z: Double) = new EuclideanVector[_3D](x, y, z)
  }
}

package scalismo {
  package object geometry {
    /**
     * Points are plain vectors in this stub; scalismo keeps Point and EuclideanVector as separate
     * types.
     */
    type Point[D] = EuclideanVector[D]
  }
}

package scalismo.common {
  case class PointId(id: Int)

  case class DifferentiableField[D, A](value: Point[D] => A, gradient: Point[D] => EuclideanVector[D]) {
    def apply(p: Point[D]) = value(p)
  }
}

package scalismo.mesh {
  case class ClosestPointOnSurface[D](point: Point[D], distance: Double)

  case class MeshMask[D](mesh: TriangleMesh[D]) {
    def transformedNearestNeighbor() = mesh
  }

  case class TriangleMesh[D](points: IndexedSeq[Point[D]], triangles: IndexedSeq[IndexedSeq[Int]]) {
    def transform(f: Point[D] => Point[D]) = TriangleMesh(points.map(f), triangles)

    object pointSet {
      def pointIds = points.indices.map(PointId)
      def point(id: PointId) = points(id.id)
    }

    object operations {
      def closestPointOnSurface(p: Point[D]) = {
        // Returns the nearest vertex, not a point on the triangles as scalismo does, so distances
        // are measured to vertices only.
        val closest = points.minBy(q => (q - p).norm)
        ClosestPointOnSurface(closest, (closest - p).norm)
      }

      def maskPoints(keep: PointId => Boolean) = {
        val kept = pointSet.pointIds.filter(keep).map(_.id)
        val newIndex = kept.zipWithIndex.toMap
        MeshMask(TriangleMesh(kept.map(points), triangles.filter(_.forall(newIndex.contains)).map(_.map(newIndex))))
      }

      def distanceField = DifferentiableField[D, Float](p => closestPointOnSurface(p).distance.toFloat, p => {
        val closest = closestPointOnSurface(p)
        (p - closest.point) * (1 / closest.distance.max(1e-9))
      })
    }
  }
}

package scalismo.numerics {
  case class FixedPointsUniformMeshSampler3D(mesh: TriangleMesh[_3D], numberOfPoints: Int)(implicit rng: Random) {
    /**
     * Draws a random subset of existing vertices, while scalismo samples points spread uniformly
     * over the triangle surfaces.
     */
    val samplePoints = rng.scalaRandom.shuffle(mesh.points).take(numberOfPoints)
  }

  case class LBFGSOptimizer(maxNumberOfIterations: Int) {
    def iterations(f: DiffFunction[DenseVector[Double]], x0: DenseVector[Double]) = new LBFGS[DenseVector[Double]](maxNumberOfIterations).iterations(f, x0)
  }
}

package scalismo.statisticalmodel {
  case class DiscreteLowRankGaussianProcess[D, DDomain[X] <: TriangleMesh[X], Value](domain: DDomain[D], mean: IndexedSeq[EuclideanVector[D]], basis: IndexedSeq[IndexedSeq[EuclideanVector[D]]]) {
    def instance(coefficients: IndexedSeq[Double]) = basis.zip(coefficients).foldLeft(mean) { case (sum, (vectors, c)) => sum.zip(vectors).map { case (s, v) => s + v * c } }

    def interpolateNearestNeighbor = LowRankGaussianProcess[D, Value](basis.size, p => {
      val closest = domain.points.indices.minBy(i => (domain.points(i) - p).norm)
      basis.map(_(closest))
    })
  }

  case class LowRankGaussianProcess[D, Value](rank: Int, basisAt: Point[D] => IndexedSeq[EuclideanVector[D]])
}

package scalismo.registration {
  case class GaussianProcessTransformationSpace[D](gp: LowRankGaussianProcess[D, _]) {
    def transformationForParameters(coefficients: DenseVector[Double]) = GaussianProcessTransformation(gp, coefficients)
  }

  case class GaussianProcessTransformation[D](gp: LowRankGaussianProcess[D, _], coefficients: DenseVector[Double]) extends (Point[D] => Point[D]) {
    def apply(p: Point[D]) = gp.basisAt(p).zip(coefficients.toScalaVector).foldLeft(p) { case (q, (v, c)) => q + v * c }
  }

  case class MeanHuberLossMetric[D, A <: Float](fixedImage: DifferentiableField[D, A], movingImage: DifferentiableField[D, A], transformationSpace: GaussianProcessTransformationSpace[D], points: IndexedSeq[Point[D]]) {
    def valueAndDerivative(coefficients: DenseVector[Double]) = {
      val transformation = transformationSpace.transformationForParameters(coefficients)
      val (losses, derivatives) = points.map { x =>
        val y = transformation(x)
        val r: Double = fixedImage(x) - movingImage(y)
        val loss = if (r.abs <= 1) r * r / 2 else r.abs - 0.5
        val slope = movingImage.gradient(y) * -r.max(-1).min(1)
        (loss, DenseVector(transformationSpace.gp.basisAt(x).map(slope.dot).toArray))
      }.unzip
      (losses.sum / points.size, derivatives.reduce(_ + _) / points.size.toDouble)
    }
  }

  case class L2Regularizer[D]() {
    def value(coefficients: DenseVector[Double]) = coefficients.dot(coefficients)
    def derivative(coefficients: DenseVector[Double]) = coefficients * 2.0
  }

  case class Registration[D](metric: MeanHuberLossMetric[D, _], regularizer: L2Regularizer[D], regularizationWeight: Double, optimizer: LBFGSOptimizer) {
    case class RegistrationState(value: Double, parameters: DenseVector[Double])

    def iterator(initialParameters: DenseVector[Double]) = {
      val cost: DiffFunction[DenseVector[Double]] = coefficients => {
        val (value, derivative) = metric.valueAndDerivative(coefficients)
        (value + regularizationWeight * regularizer.value(coefficients), derivative + regularizer.derivative(coefficients) * regularizationWeight)
      }
      optimizer.iterations(cost, initialParameters).map(state => RegistrationState(state.value, state.x))
    }
  }
}
