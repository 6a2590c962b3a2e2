/*
 * Holds GLSL ES source strings for two shader pairs. The vshader/fshader pair draws a camera frame
 * from an external texture, optionally keys a green-screen overlay texture over it, and then
 * stamps a watermark into a fixed band. The vertex stage only produces texture coordinates. All
 * cropping, mirroring and blending happens per fragment and is driven by uniforms the caller sets.
 * The sample pair draws geometry through one MVP matrix in a single flat color and is the default
 * source for OpenGLShape.
 */
package dance.vibz.android.old

/**
 * aPosition is used directly as clip space, so the quad is expected to span -1..1. The texture
 * coordinate is built by adding 1.0 to every component of the oriented vec4 and halving it, which
 * maps -1..1 to 0..1 before uTransformM is applied. For example, aPosition (-1,-1) with an
 * identity orientation becomes (0,0,0.5,1), and only .xy of the transformed result is kept.
 */
internal val vshader =
    "uniform mat4 uTransformM;\n" +
            "            uniform mat4 uOrientationM;\n" +
            "//            uniform vec2 ratios;\n" +
            "            attribute vec2 aPosition;\n" +
            "            \n" +
            "            varying vec2 vTextureCoord;\n" +
            "            \n" +
            "            void main(){\n" +
            "                gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "                vTextureCoord = (uTransformM * ((uOrientationM * gl_Position + 1.0)*0.5)).xy;\n" +
            "//                gl_Position.xy *= ratios;\n" +
            "            }            \n" +
            "        "

/**
 * main crops the camera coordinate around the centre with posWithRatio, so a ratio of 0.5 maps x
 * 0..1 to 0.25..0.75. It mirrors x when totalMirror is positive, then layers the overlay and
 * finally the watermark, each as color*alpha + previous*(1-alpha). The overlay is skipped when
 * showOverlay is negative and is mirrored when overlayMirror is negative. greenscreen changes
 * alpha only when green exceeds the red/blue average by 0.15 or more, and it then always cubes
 * alpha: a delta of 0.15 gives 0.352, cubed about 0.044. The watermark fills the vTextureCoord box
 * x 0.42..0.58, y 0.80..0.95, rescaled to 0..1.
 */
internal val fshader = "#extension GL_OES_EGL_image_external : require\n" +
        "\n" +
        "            precision mediump float;\n" +
        "\n" +
        "            uniform sampler2D WatermarkTexture;\n" +
        "            uniform samplerExternalOES CameraTexture;\n" +
        "            uniform samplerExternalOES OverlayTexture;\n" +
        "            varying vec2 vTextureCoord;\n" +
        "            \n" +
        "            uniform vec2 ratios;\n" +
        "            uniform vec2 overlayRatio;\n" +
        "            \n" +
        "            uniform float totalMirror;\n" +
        "            uniform float overlayMirror;\n" +
        "            uniform float watermarkMirror;\n" +
        "            \n" +
        "            uniform float showOverlay;\n" +
        "            uniform float overlayDistortion;\n" +
        "            \n" +
        "            vec4 greenscreen(vec4 s) {\n" +
        "                vec4 tempColor = s;\n" +
        "\n" +
        "                // Calculate the average intensity of the texel's red and blue components\n" +
        "                float rbAverage = tempColor[0] * 0.5 + tempColor[2] * 0.5;\n" +
        "\n" +
        "                // Calculate the difference between the green element intensity and the\n" +
        "                // average of red and blue intensities\n" +
        "                float gDelta = tempColor[1] - rbAverage;\n" +
        "                if (gDelta >= 0.15) {\n" +
        "                    // If the green intensity is greater than the average of red and blue\n" +
        "                    // intensities, calculate a transparency value in the range 0.0 to 1.0\n" +
        "                    // based on how much more intense the green element is\n" +
        "                    tempColor[3] = 1.0 - smoothstep(0.0, 0.25, gDelta);\n" +
        "                }\n" +
        "\n" +
        "                // Use the cube of the transparency value. That way, a fragment that\n" +
        "                // is partially translucent becomes even more translucent. This sharpens\n" +
        "                // the final result by avoiding almost but not quite opaque fragments that\n" +
        "                // tend to form halos at color boundaries.\n" +
        "                tempColor[3] = tempColor[3] * tempColor[3] * tempColor[3];\n" +
        "                return tempColor;\n" +
        "            }\n" +
        "            \n" +
        "            vec2 posWithRatio(vec2 pos, vec2 ratio, float distortion) {\n" +
        "                vec2 newPos = pos;\n" +
        "                newPos.x = (1.0 - ratio.x) / 2.0 + (newPos.x * ratio.x);\n" +
        "                newPos.y = (1.0 - ratio.y) / 2.0 + (newPos.y * ratio.y);\n" +
        "                return newPos;\n" +
        "            }\n" +
        "            \n" +
        "            void applyWatermark() {\n" +
        "                if (vTextureCoord[1] > 0.80 && vTextureCoord[1] < 0.95 &&\n" +
        "                    vTextureCoord[0] > 0.42 && vTextureCoord[0] < 0.58) {\n" +
        "                    vec2 watermarkCoords = vec2((vTextureCoord[0] - 0.42) / (0.58 - 0.42), (vTextureCoord[1] - 0.8) / (0.95 - 0.8));\n" +
        "                    if (watermarkMirror < 0.0) {\n" +
        "                        watermarkCoords.x = 1.0 - watermarkCoords.x;\n" +
        "                    }\n" +
        "                    vec4 watermarkColor = texture2D(WatermarkTexture, watermarkCoords);\n" +
        "                    gl_FragColor = watermarkColor * watermarkColor[3] + (gl_FragColor * (1.0 - watermarkColor[3]));\n" +
        "                    return;\n" +
        "                }\n" +
        "            }\n" +
        "            \n" +
        "            void applyGreenScreen() {\n" +
        "                if (showOverlay < 0.0) {\n" +
        "                    return;\n" +
        "                }\n" +
        "                vec2 overlayNewPos = posWithRatio(vTextureCoord, overlayRatio, overlayDistortion);\n" +
        "                if (overlayMirror < 0.0) {\n" +
        "                    overlayNewPos.x = 1.0 - overlayNewPos.x;\n" +
        "                }\n" +
        "\n" +
        "                vec4 overlayColor = texture2D(OverlayTexture, overlayNewPos);\n" +
        "                overlayColor = greenscreen(overlayColor);\n" +
        "                \n" +
        "                gl_FragColor = overlayColor * overlayColor[3] + (gl_FragColor * (1.0 - overlayColor[3]));\n" +
        "\n" +
        "//                gl_FragColor = vec4(overlayNewPos.y, overlayNewPos.y, overlayNewPos.y, 1.0); \n" +
        "            }\n" +
        "            \n" +
        "            void main() {\n" +
        "                vec2 newPos = posWithRatio(vTextureCoord, ratios, 1.0);\n" +
        "                if (totalMirror > 0.0) {\n" +
        "                    newPos.x = 1.0 - newPos.x;\n" +
        "                }\n" +
        "                vec4 camColor = texture2D(CameraTexture, newPos);\n" +
        "                \n" +
        "                gl_FragColor = camColor;\n" +
        "             \n" +
        "                applyGreenScreen();\n" +
        "                applyWatermark();\n" +
        "            }            \n" +
        "        "

/**
 * Default vertex source for OpenGLShape when no vertex code is passed. Every vertex is transformed
 * by uMVPMatrix alone, so that uniform must be set before drawing.
 */
internal val sampleVertexShaderCode =
    "\n" +
            "        // This matrix member variable provides a hook to manipulate\n" +
            "        // the coordinates of the objects that use this vertex shader\n" +
            "        uniform mat4 uMVPMatrix;\n" +
            "        attribute vec4 vPosition;\n" +
            "           void main() {\n" +
            "               // the matrix must be included as a modifier of gl_Position\n" +
            "               // Note that the uMVPMatrix factor *must be first* in order\n" +
            "               // for the matrix multiplication product to be correct.\n" +
            "               gl_Position = uMVPMatrix * vPosition;\n" +
            "           }\n" +
            "        "

/**
 * Default fragment source for OpenGLShape. Every fragment gets the same opaque constant color, and
 * there are no uniforms or varyings to set.
 */
internal val sampleFragmentShaderCode =
    "precision mediump float;\n" +
            "            void main() {\n" +
            "              gl_FragColor = vec4(0.5, 0.2, 0.9, 1.0);\n" +
            "            }\n" +
            "        "
