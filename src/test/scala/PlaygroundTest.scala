/*
 * JUnit tests that run each playground program's main with the model path, then check what it
 * printed, the PNG files it wrote into the working directory, or values its object holds
 * afterwards, which exist only once main has run.
 */
import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.{Files, Path}
import org.junit.Assert._
import org.junit.Test

class PlaygroundTest {
  val modelPath = Array("data/face-model.h5")

  @Test def testimonialPrintsTheNumberInItsWidth(): Unit = {
    val (out, stdout) = (new ByteArrayOutputStream, System.out)
    System.setOut(new PrintStream(out))
    try Testimonial.main(Array("-87", "4")) finally System.setOut(stdout)
    // -87 takes three characters, so width 4 adds one underscore on the left; trim drops the
    // trailing line break.
    assertEquals("_-87", out.toString.trim)
  }

  @Test def testimonialPadsDigitsAndMarksWhatDoesNotFit(): Unit = {
    assertEquals("__3", Testimonial.valueOf(3, 3))
    assertEquals("-2147483648", Testimonial.valueOf(Integer.MIN_VALUE, 11))
    // -55 needs three characters, more than width 2, so the whole width is filled with #; width 0
    // still gives one #.
    assertEquals("##", Testimonial.valueOf(-55, 2))
    assertEquals("#", Testimonial.valueOf(5, 0))
    assertEquals("irgend etwas ist falsch", Testimonial.valueOf(0, 3))
  }

  @Test def robustRegistrationMovesTheReferenceOntoTheTarget(): Unit = {
    RobustRegistration.main(modelPath)
    import RobustRegistration._
    val Seq(registered, reference) = Seq(robustRegisteredMesh, referenceMesh).map(mesh =>
      mesh.pointSet.pointIds.map(id => targetMesh.operations.closestPointOnSurface(mesh.pointSet.point(id)).distance).sum)
    // The summed point-to-target distances must shrink after registration.
    assertTrue(registered < reference && likelyCorrespondences.nonEmpty)
    assertEquals(likelyCorrespondences.map(referenceMesh.pointSet.point), croppedReference.pointSet.pointIds.map(croppedReference.pointSet.point))
  }

  @Test def interpolatePointToAmbientWritesOneImagePerBandCount(): Unit = {
    InterpolatePointToAmbient.main(modelPath)
    assertEquals(6, (1 to 6).map(n => Files.readAllBytes(Path.of(s"bandTest_$n.png")).toSeq).distinct.size)
  }

  @Test def randomFacesShowsEachFaceNeutralAboveWithExpressionBelow(): Unit = {
    RandomFaces.main(modelPath)
    val img = RandomFaces.img
    val size = img.height / 2
    assertEquals(10 * size, img.width)
    def rows(from: Int, until: Int) = (from until until).map(y => (0 until size).map(img(_, y)))
    assertEquals(rows(0, size / 3), rows(size, size + size / 3))
    // The image holds ten faces per row. The top third of the first face matches with and without
    // expression, but the whole face does not.
    assertNotEquals(rows(0, size), rows(size, 2 * size))
  }

  @Test(expected = classOf[IllegalArgumentException])
  def stitchVerticalRefusesNoImages(): Unit = RandomFaces.stitchVertical(IndexedSeq.empty[scalismo.faces.image.PixelImage[Int]])
}
