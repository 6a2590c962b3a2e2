package dance.vibz.android.WCDRenderer

/**
 * Texture coordinates come from each vertex position relative to uBounds (x = left, y = bottom, z
 * = right, a = top), with y flipped. With bounds (-1, -1, 1, 1), vertex (-1, 1) gives (0, 0) and
 * (1, -1) gives (1, 1). Equal left and right, or equal bottom and top, divides by zero.
 */
private val vShaderCode =
    "\n" +
        "            uniform mat4 uMVPMatrix;\n" +
        "            attribute vec4 vPosition;\n" +
        "            \n" +
        "            uniform vec4 uBounds;\n" +
        "            \n" +
        "            varying vec2 vTextureCoord;\n" +
        "\n" +
        "            void main() {\n" +
        "                gl_Position = uMVPMatrix * vPosition;\n" +
        "                vTextureCoord.x = (vPosition.x - uBounds.x) / (uBounds.z - uBounds.x);\n" +
        "                vTextureCoord.y = 1.0 - ((vPosition.y - uBounds.y) / (uBounds.a - uBounds.y)); \n" +
        "            }\n" +
        "        "

/**
 * Alpha changes only when green exceeds the red/blue average by at least 0.15, so there is a hard
 * step there. At gDelta 0.15 alpha drops from 1 to about 0.044 (0.352 cubed). At gDelta 0.2 it is
 * about 0.001. The sampler must be bound to an external OES texture.
 */
private val fShaderCode =
    "#extension GL_OES_EGL_image_external : require\n" +
        "            \n" +
        "            precision mediump float;\n" +
        "\n" +
        "            uniform samplerExternalOES uTexture;\n" +
        "            varying vec2 vTextureCoord;\n" +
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
        "            void main() {\n" +
        "                gl_FragColor = texture2D(uTexture, vTextureCoord);\n" +
        "                gl_FragColor = greenscreen(gl_FragColor);\n" +
        "//                vec4 backgroundColor = vec4(0, 0, 0, 1.0);\n" +
        "//                gl_FragColor = backgroundColor;\n" +
        "//                gl_FragColor = gl_FragColor.a * gl_FragColor + backgroundColor * (1.0 - gl_FragColor.a);\n" +
        "            }            \n" +
        "        "
