/*
 * Turns an export spec into a Media3 Composition and returns it in a BuiltComposition together
 * with the text-bitmap overlays and particle overlays it created. The build entry point validates
 * the spec and hands audio-only exports to a separate path. Otherwise it appends sequences in a
 * fixed order: each ordinary layer, then one sequence for all transition layers, then the main
 * clip sequence, then layer audio and timeline audio. Each layer's position in that list is
 * recorded as the input index that LayerCompositorSettings receives. Particles, drawings and text
 * bitmaps are packed into OverlayEffects applied over the whole composition, with an optional
 * shake effect after them.
 */
package com.norvolio.videotransformer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log

import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.SpeedChangeEffect
import androidx.media3.effect.TextureOverlay
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects

import com.google.common.collect.ImmutableList

import java.io.File
import java.util.Locale

/**
 * Prevedie [ExportSpecRecord] na Media3 Composition.
 *
 *   - Video sekvencia: klipy s per-clip efektami (transform, prechody, farba, masky)
 *   - Vrstvy (overlayVideos): kazda obycajna vrstva vo vlastnej sekvencii,
 *     "transition" vrstvy spolu v jednej; sklada ich [LayerCompositorSettings]
 *   - Audio sekvencie: zvuk vrstiev + hudba/nahravky na timeline
 *   - Overlay text, efekty a kresby: OverlayEffect-y nad celou kompoziciou
 */
@UnstableApi
object CompositionFactory {

    /** Limit textur v jednom OverlayEffecte; viac overlayov sa rozdeli do viacerych efektov. */
    private const val MAX_OVERLAYS_PER_EFFECT = 15

    /**
     * Sequence order matters because compositor input ids are list indices. Layer sequences must
     * be appended before the main video and the audio sequences so the indices taken during the
     * loops stay valid.
     */
    internal fun build(context: Context, spec: ExportSpecRecord): BuiltComposition {
        // The check runs before the audio-only branch, so an audio-only export with no video items
        // also fails with IllegalArgumentException.
        require(spec.videoItems.isNotEmpty()) { "Projekt nema ziadne video - nie je co exportovat." }
        if (spec.audioOnly) return buildAudioOnly(context, spec)
        val videoSequence = buildVideoSequence(context, spec)

        // Poradie vstupov: obycajne vrstvy (kazda vo vlastnej sekvencii),
        // potom transition vrstvy v jednej sekvencii, potom hlavna
        // videoSequence; zvukove sekvencie az za nimi.
        val layerSequences = mutableListOf<EditedMediaItemSequence>()
        // Pairs each layer group with the index of its sequence in layerSequences; an empty list
        // means no layers, and then no compositor settings are set.
        val compositorInputs = mutableListOf<OverlayVideoRecordWithInput>()

        // Rozdelenie vrstiev podla skupiny 'transition'.
        val transitionsLayers = spec.overlayVideos.filter { it.group == "transition" }
        // Any group other than "transition", including an empty string, counts as ordinary.
        val ordinaryLayers = spec.overlayVideos.filter { it.group != "transition" }

        // Kazda obycajna vrstva ma vlastnu sekvenciu s vlastnymi efektami.
        for (layer in ordinaryLayers) {
            // A layer that cannot form a sequence (image, unknown source duration) is skipped, so
            // it gets neither a sequence nor a compositor input.
            val seq = buildOverlayVideoSequence(spec, listOf(layer)) ?: continue
            layerSequences.add(seq)
            compositorInputs.add(
                OverlayVideoRecordWithInput(inputId = layerSequences.size - 1, layers = listOf(layer))
            )
        }

        // Transition vrstvy idu zoradene podla casu do jednej sekvencie.
        val transitionsSorted = transitionsLayers.sortedBy { it.timelineStartUs }
        // Sorting is required because buildOverlayVideoSequence rejects any layer that starts
        // before the previous one ends.
        if (transitionsSorted.isNotEmpty()) {
            // If any transition layer is invalid or overlaps another, the whole transition group
            // is dropped, not just that layer.
            val seq = buildOverlayVideoSequence(spec, transitionsSorted)
            if (seq != null) {
                layerSequences.add(seq)
                compositorInputs.add(
                    OverlayVideoRecordWithInput(inputId = layerSequences.size - 1, layers = transitionsSorted)
                )
            }
        }

        // Hlavna video sekvencia ide za vrstvy.
        layerSequences.add(videoSequence)
        // Logs only counts and whether the first main item is a photo; no paths or URIs are
        // written.
        Log.i(
            "VideoTransformer",
            "kompozicia: vrstvy=${compositorInputs.size}, hlavna=${spec.videoItems.size} poloziek " +
                "(prva ${if (spec.videoItems.first().isImage) "fotka" else "video"}), " +
                "zvuky=${spec.audioItems.size}",
        )
        // original zvuk vrstiev
        layerSequences += buildLayerAudioSequences(spec)
        // Audio sequences follow all video sequences, so video inputs occupy indices 0 through
        // compositorInputs.size, the main video being last.
        layerSequences += buildAudioSequences(spec)

        // overlay bitmapy (text)
        val timedOverlays = buildOverlays(spec)
        // casticove efekty
        val particles = spec.effects.map {
            // One particle overlay per effect record, sized to the output frame.
            ParticleOverlay(it.effectId, it.intensity, it.seed, it.startUs, it.endUs,
                spec.width, spec.height, it.levels)
        }
        // vektorove kresby
        val drawings = spec.drawings.map {
            // Drawings also get the canvas width, which the drawing overlay receives alongside the
            // output size.
            DrawingOverlay(it, spec.width, spec.height, spec.canvasWidthPx)
        }
        // Vsetky overlaye idu ako OverlayEffect-y nad celou kompoziciou.
        val effects: List<TextureOverlay> = particles + drawings + timedOverlays

        // Example: 20 particles, 10 drawings and 2 texts give 32 textures, split into
        // OverlayEffects of 15, 15 and 2, keeping the particles, drawings, text order across
        // chunks.
        val videoEffects = buildList<Effect> {
            // Najviac MAX_OVERLAYS_PER_EFFECT textur na jeden OverlayEffect.
            for (chunk in effects.chunked(MAX_OVERLAYS_PER_EFFECT))
                add(OverlayEffect(ImmutableList.copyOf(chunk)))
            // Shake is added after all overlay effects and only when ShakeEffect.needed approves
            // the effect list; it receives the output aspect ratio.
            if (ShakeEffect.needed(spec.effects))
                add(ShakeEffect(spec.effects, spec.width.toFloat() / spec.height))
        }

        // Bez efektov sa pouzije Effects.EMPTY.
        val compositionEffects: Effects =
            if (videoEffects.isEmpty()) Effects.EMPTY
            else Effects(ImmutableList.of(), ImmutableList.copyOf(videoEffects))

        // LayerCompositorSettings len ak su nejake vrstvy.
        val composition =
            Composition.Builder(layerSequences)
                .setEffects(compositionEffects)
                .apply {
                    // Compositor settings are set only when at least one layer sequence was
                    // actually built.
                    if (compositorInputs.isNotEmpty())
                        setVideoCompositorSettings(
                            LayerCompositorSettings(spec.width, spec.height, compositorInputs))
                }
                .build()
        // Drawings are not returned; only the text overlays and particles are handed back with the
        // composition.
        return BuiltComposition(composition, timedOverlays, particles)
    }

    /**
     * inputId is the index of the layer group's sequence in the list passed to
     * Composition.Builder; layers holds one record for an ordinary layer, or all sorted transition
     * layers.
     */
    class OverlayVideoRecordWithInput(val inputId: Int, val layers: List<ExportOverlayVideoRecord>)

    /** Zisti, ci zdroj ma zvukovu stopu; pri chybe predpoklada, ze ano. */
    private fun hasAudioTrack(context: Context, uri: String): Boolean {
        /**
         * Used only by the audio-only export, to decide whether a clip becomes audio or a silent
         * gap.
         */
        val retriever = MediaMetadataRetriever()
        return try {
            if (uri.startsWith("content://")) retriever.setDataSource(context, Uri.parse(uri))
            else retriever.setDataSource(uri.removePrefix("file://"))
            // Only the literal metadata value "yes" counts as having audio; a missing value means
            // no audio.
            retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO,
            ) == "yes"
        } catch (e: Exception) {
            // Ak nevieme, predpokladajme ze audio ma.
            true
        } finally {
            // Release errors are swallowed so they cannot replace the result computed in try or
            // catch.
            runCatching { retriever.release() }
        }
    }

    /**
     * AUDIO_ONLY – kompozicia len zo zvuku: klipy bez zvuku (stlmene, fotky,
     * bez audio stopy) nahradi medzerou rovnakej dlzky, za nimi nasleduju
     * hudba/zvuky ako v buildAudioSequences.
     */
    private fun buildAudioOnly(context: Context, spec: ExportSpecRecord): BuiltComposition {
        // One sequence carries the main clips in timeline order, each either as audio or as a gap
        // of the same length.
        val builder = EditedMediaItemSequence.Builder()
        for (clip in spec.videoItems) {
            // The metadata probe runs only for unmuted non-image clips, because the check
            // short-circuits.
            if (clip.muted || clip.isImage || !hasAudioTrack(context, clip.sourceUri)) {
                // The gap length is the clip's durationUs, not its trimmed source span, so the
                // timeline stays aligned with the video export.
                builder.addGap(clip.durationUs)
                continue
            }
            // Trim points are converted to milliseconds by integer division, e.g. inUs 1,500,999
            // becomes 1500 ms.
            val item = MediaItem.Builder()
                .setUri(toUri(clip.sourceUri))
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(clip.inUs / 1000)
                        .setEndPositionMs(clip.outUs / 1000)
                        .build(),
                )
                .build()
            // Clip-level efekty v audio-only mode: volume + speed (sonic).
            val clipFx = mutableListOf<AudioProcessor>()
            // Volume is applied as a gain envelope with no fades over the trimmed span, clamped to
            // 0..4, so 6.0 becomes 4.0.
            if (clip.volume != 1.0)
                clipFx.add(GainEnvelopeAudioProcessor(clip.volume.toFloat().coerceIn(0f, 4f), 0, 0, clip.outUs - clip.inUs))
            // Sonic changes the playback speed of the trimmed audio; speed 1.0 adds no processor.
            if (clip.speed != 1.0) {
                val sonic = SonicAudioProcessor()
                sonic.setSpeed(clip.speed.toFloat())
                clipFx.add(sonic)
            }
            // Video is removed, so only the clip's audio reaches the output.
            val editedItem = EditedMediaItem.Builder(item)
                .setRemoveVideo(true)
                .setEffects(Effects(ImmutableList.copyOf(clipFx), ImmutableList.of()))
                .build()
            builder.addItem(editedItem)
        }
        // forceAudioTrack=true – sekvencia ma audio drahu aj ked obsahuje len medzery.
        val sequence = builder.experimentalSetForceAudioTrack(true).build()

        // Hudba/zvuky rovnako ako v plnom exporte
        val allSequences = mutableListOf<EditedMediaItemSequence>()
        // The clip-audio sequence comes first, then timeline audio built as in the full export.
        allSequences.add(sequence)
        allSequences += buildAudioSequences(spec)

        // No composition effects or compositor settings; there is no picture to draw on.
        val composition = Composition.Builder(allSequences).build()
        // No overlays exist in audio-only output, so both lists are empty.
        return BuiltComposition(composition, emptyList(), emptyList())
    }

    /**
     * Returns null if any layer is an image, has no positive source duration, or starts before the
     * previous layer ends. Example: a layer at 2 s lasting 3 s moves the cursor to 5 s, so a next
     * layer starting at 4 s rejects the whole sequence. Layers must be pre-sorted and non-empty.
     */
    private fun buildOverlayVideoSequence(
        spec: ExportSpecRecord,
        layers: List<ExportOverlayVideoRecord>,
    ): EditedMediaItemSequence? {
        // Vrstvy idu za sebou podla timelineStartUs, medzery sa vyplnia fillerom.
        val builder = EditedMediaItemSequence.Builder()
        var cursor = 0L
        for (layer in layers) {
            if (layer.isImage || layer.sourceDurationUs <= 0L) return null
            if (layer.timelineStartUs < cursor) return null // prekrytia nepodporujeme
            // The gap before a layer is filled with looped source video of that same layer rather
            // than a gap item.
            addFiller(builder, spec, layer, layer.timelineStartUs - cursor)
            // The same presentation is applied to the fillers and to the real item, so the
            // sequence keeps one output size.
            val presentation = presentationFor(spec, layer)
            val item = MediaItem.Builder()
                .setUri(toUri(layer.sourceUri))
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(layer.inUs / 1000)
                        .setEndPositionMs(layer.outUs / 1000)
                        .build(),
                ).build()
            // Efekty vrstvy: geometria -> rychlost -> farba -> lut -> chroma key -> masky.
            val fx = buildList<Effect> {
                // Presentation is first, so every later effect works on the layer's scaled size.
                add(presentation)
                if (layer.speed != 1.0) add(SpeedChangeEffect(layer.speed.toFloat()))
                // A color matrix is applied only when it has exactly 20 values; the fade duration
                // is 0 for layers.
                layer.colorMatrix?.let { toFloatArray20(it)?.let { m -> add(ColorMatrixEffect(m, 0L)) } }
                layer.lut?.takeIf { it.strength > 0.0 }?.let { add(LutEffect(it)) }
                layer.chromaKey?.takeIf { it.enabled }?.let { add(ChromaKeyEffect(it)) }
                layer.shapeMask?.let { add(ShapeMaskEffect(it)) }
                // The mask receives the output frame's aspect ratio, not the layer's.
                layer.mask?.let { add(TransitionMaskEffect(it, spec.width.toFloat() / spec.height)) }
            }
            val editedItem = EditedMediaItem.Builder(item)
                .setRemoveAudio(true)
                .setEffects(Effects(ImmutableList.of(), ImmutableList.copyOf(fx)))
                .build()
            builder.addItem(editedItem)
            // The cursor moves by the layer's durationUs from its timeline start, which sets the
            // next layer's minimum start and the next filler length.
            cursor = layer.timelineStartUs + layer.durationUs
        }
        // The tail up to the spec duration is filled with the last layer's source; if the cursor
        // is already past the end, nothing is added.
        addFiller(builder, spec, layers.last(), spec.durationUs - cursor)
        return builder.build()
    }

    /** Presentation vrstvy: fullFrame na cely rozmer, inak podla scale a pomeru stran zdroja. */
    private fun presentationFor(
        spec: ExportSpecRecord,
        layer: ExportOverlayVideoRecord,
    ): Presentation {
        // Full-frame layers scale to fit the whole output and ignore scale and source size.
        if (layer.fullFrame)
            return Presentation.createForWidthAndHeight(spec.width, spec.height, Presentation.LAYOUT_SCALE_TO_FIT)
        // Rozmery zaokruhlene nadol na parne, minimalne 2.
        fun even(v: Int) = (v / 2) * 2
        // Example: output width 1080 at scale 0.5 gives 540, and a 1920x1080 source gives aspect
        // 0.5625, so 303.75 becomes 303 and then 302.
        val outWidth = even((spec.width * layer.scale).toInt()).coerceAtLeast(2)
        // When the source size is unknown, the aspect falls back to 9:16, which gives a
        // landscape-shaped box.
        val aspect = if (layer.sourceWidth > 0 && layer.sourceHeight > 0)
            layer.sourceHeight.toDouble() / layer.sourceWidth else 9.0 / 16
        // Both sides are at least 2, so a tiny scale still yields a valid 2x2 output.
        val outHeight = even((outWidth * aspect).toInt()).coerceAtLeast(2)
        return Presentation.createForWidthAndHeight(outWidth, outHeight, Presentation.LAYOUT_SCALE_TO_FIT)
    }

    /** Vyplni cas [durUs] opakovanim zdroja vrstvy (bez zvuku). */
    private fun addFiller(
        builder: EditedMediaItemSequence.Builder,
        spec: ExportSpecRecord,
        layer: ExportOverlayVideoRecord,
        durUs: Long,
    ) {
        // Zero or negative gaps add nothing, which covers adjacent layers and a cursor past the
        // spec end.
        if (durUs <= 0) return
        val fx = presentationFor(spec, layer)
        var remaining = durUs
        // Loops whole source lengths, then a remainder: a 4 s source filling a 10 s gap gives
        // items of 4 s, 4 s and 2 s.
        while (remaining > 0L) {
            // A source duration of zero would never end this loop; buildOverlayVideoSequence
            // rejects such layers before calling here.
            val dur = minOf(remaining, layer.sourceDurationUs)
            // Each filler plays the source from its start, ignoring the layer's in point, speed,
            // color and masks; the end is truncated to milliseconds.
            EditedMediaItem.Builder(MediaItem.Builder()
                .setUri(toUri(layer.sourceUri))
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(0L)
                        .setEndPositionMs(dur / 1000)
                        .build(),
                ).build())
                .setRemoveAudio(true)
                .setEffects(Effects(ImmutableList.of(), ImmutableList.of(fx)))
                .let { builder.addItem(it.build()) }
            // The remaining time always decreases by a positive amount, so the loop ends.
            remaining -= dur
        }
    }

    /** Original zvuk nestlmenych video vrstiev, kazda vo vlastnej sekvencii od svojho zaciatku. */
    private fun buildLayerAudioSequences(spec: ExportSpecRecord): List<EditedMediaItemSequence> {
        // Uses the same validity test as the video layers but not the overlap check, so audio can
        // survive when the layer's video sequence was rejected.
        val layersWithAudio = spec.overlayVideos.filter {
            !it.muted && !it.isImage && it.sourceDurationUs > 0L
        }
        return layersWithAudio.map { layer ->
            val builder = EditedMediaItemSequence.Builder()
            // A leading gap places the layer's audio at its timeline start; there is no filler
            // after it.
            if (layer.timelineStartUs > 0L)
                builder.addGap(layer.timelineStartUs)
            val item = MediaItem.Builder()
                .setUri(toUri(layer.sourceUri))
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(layer.inUs / 1000)
                        .setEndPositionMs(layer.outUs / 1000)
                        .build(),
                ).build()
            val clipFx = mutableListOf<AudioProcessor>()
            if (layer.volume != 1.0)
                // Volume is applied as a fade-free gain envelope over the trimmed span, clamped to
                // 0..4.
                clipFx.add(GainEnvelopeAudioProcessor(layer.volume.toFloat().coerceIn(0f, 4f), 0, 0, layer.outUs - layer.inUs))
            if (layer.speed != 1.0) {
                val sonic = SonicAudioProcessor()
                sonic.setSpeed(layer.speed.toFloat())
                clipFx.add(sonic)
            }
            val editedItem = EditedMediaItem.Builder(item)
                .setRemoveVideo(true)
                .setEffects(Effects(ImmutableList.copyOf(clipFx), ImmutableList.of()))
                .build()
            builder.addItem(editedItem)
            // Forcing an audio track keeps the sequence usable even though it starts with a gap.
            builder
                .experimentalSetForceAudioTrack(true)
                .build()
        }
    }

    /**
     * Every main clip becomes one item, in list order, with video effects in fixed order and audio
     * effects on source-timed audio.
     */
    private fun buildVideoSequence(context: Context, spec: ExportSpecRecord): EditedMediaItemSequence {
        val items = spec.videoItems.map { clip ->
            val media = if (clip.isImage) {
                // Image duration comes from the trimmed span, the same value later set on the item
                // builder.
                imageItem(clip.sourceUri, clip.outUs - clip.inUs)
            } else {
                MediaItem.Builder()
                    .setUri(toUri(clip.sourceUri))
                    .setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(clip.inUs / 1000)
                            .setEndPositionMs(clip.outUs / 1000)
                            .build(),
                    )
                    .build()
            }

            // Video efekty v pevnom poradi. Zdroj s vyssim fps ako targetFps
            // dostane FrameDropEffect.
            val effects = buildList<Effect> {
                // The shape mask is applied first, on the raw source frame, with onBlack set.
                clip.mask?.let { add(ShapeMaskEffect(it, onBlack = true)) }
                // Frames are dropped only when the source exceeds the target by more than 0.5 fps:
                // target 30 keeps a 30.4 fps source but drops frames from a 60 fps one. Each video
                // clip opens its source once to read the rate.
                if (spec.targetFps > 0 && !clip.isImage &&
                    sourceFrameRate(context, clip.sourceUri) > spec.targetFps + 0.5f) {
                    add(FrameDropEffect.createDefaultFrameDropEffect(spec.targetFps.toFloat()))
                }
                // Blur fill applies only to videos; photos always get a plain scale-to-fit
                // presentation.
                val blurFill = clip.fill == "blur"
                if (blurFill && !clip.isImage)
                    add(FitBlurEffect(spec.width, spec.height))
                else add(Presentation.createForWidthAndHeight(
                    spec.width, spec.height, Presentation.LAYOUT_SCALE_TO_FIT))
                // Speed change comes after the output-sized presentation, so later effects see
                // retimed frames.
                if (clip.speed != 1.0) add(SpeedChangeEffect(clip.speed.toFloat()))
                // Pan/zoom podla per-clip transformacie (s volitelnymi keyframe).
                if (ClipTransformEffect.needed(clip))
                    // The transform receives the clip's durationUs and the output aspect ratio,
                    // together with mirror, Ken Burns and keyframe data.
                    add(ClipTransformEffect(
                        clip.transform, clip.mirror, clip.kenBurns, clip.durationUs,
                        spec.width.toFloat() / spec.height, clip.keyframes))
                // Geometricke prechody
                clip.transition?.takeIf { it.kind in TransitionEffect.GEOMETRIC && it.durationUs > 0 }
                    ?.let { add(TransitionEffect(it.kind, it.durationUs, spec.width.toFloat() / spec.height)) }
                // Only fading transitions give a fade duration; a geometric transition leaves it
                // at 0.
                val fadeDurUs = clip.transition
                    ?.takeIf { it.kind in TransitionEffect.FADING }?.durationUs ?: 0L
                val matrix = clip.colorMatrix?.let { toFloatArray20(it) }
                // A fading transition without a color matrix still adds the effect, using the
                // identity matrix with the fade duration.
                if (matrix != null || fadeDurUs > 0) {
                    add(ColorMatrixEffect(matrix ?: ColorMatrixEffect.IDENTITY, fadeDurUs))
                }
                // A LUT with zero strength is skipped entirely.
                clip.lut?.takeIf { it.strength > 0.0 }?.let { add(LutEffect(it)) }
                // Chroma key ako posledny
                clip.chromaKey?.takeIf { it.enabled }?.let { add(ChromaKeyEffect(it, onBlack = true)) }
            }

            // Processor order is built by insertion: sonic first, then the envelope at index 0,
            // then reverb before sonic, giving envelope, reverb, sonic.
            val audioFx = buildList<AudioProcessor> {
                if (clip.speed != 1.0) {
                    val sonic = SonicAudioProcessor()
                    sonic.setSpeed(clip.speed.toFloat())
                    add(sonic)
                }
                // Example: speed 2 and a 1 s fade-in pass 2,000,000 µs, because the envelope runs
                // on source audio before sonic halves its length.
                if (!clip.muted && (clip.gainSegments.isNotEmpty()
                                  || clip.fadeInUs > 0L || clip.fadeOutUs > 0L))
                    add(
                        0,  // pred speed (sonic)
                        GainEnvelopeAudioProcessor(
                            volume = clip.volume.toFloat().coerceIn(0f, 4f),
                            fadeInUs  = (clip.fadeInUs  * clip.speed).toLong(),
                            fadeOutUs = (clip.fadeOutUs * clip.speed).toLong(),
                            durationUs = clip.outUs - clip.inUs,
                            segments = clip.gainSegments.toSegments(),
                        ),
                    )
                else if (!clip.muted && clip.volume != 1.0)
                    // The constant-volume processor is appended, so with a speed change it runs
                    // after sonic.
                    add(volumeProcessor(clip.volume))
                // Reverb pred speed (sonic), inak na koniec
                if (!clip.muted && clip.reverb > 0.001) {
                    // Reverb is placed before sonic when present, otherwise at the end of the
                    // list.
                    val sonicIdx = indexOfFirst { it is SonicAudioProcessor }
                    add(if (sonicIdx < 0) size else sonicIdx, ReverbAudioProcessor(clip.reverb.toFloat()))
                }
            }

            // A muted clip loses its audio track, and no gain or reverb processors are added for
            // it.
            val builder = EditedMediaItem.Builder(media)
                .setRemoveAudio(clip.muted)
                .setEffects(Effects(ImmutableList.copyOf(audioFx), ImmutableList.copyOf(effects)))
            // Photos need an explicit duration and frame rate to be rendered as video frames.
            if (clip.isImage) {
                builder.setDurationUs(clip.outUs - clip.inUs).setFrameRate(spec.fps)
            }
            // The sequence below is built with a forced audio track so that photos and muted clips
            // still yield an audio track.
            builder.build()
        }

        // forceAudioTrack=true – sekvencia ma audio drahu aj pri fotkach a stlmenych klipoch.
        return EditedMediaItemSequence.Builder(items)
            .experimentalSetForceAudioTrack(true)
            .build()
    }

    /**
     * Each timeline audio item gets its own sequence: a leading gap, then the trimmed source with
     * video removed and a forced audio track.
     */
    private fun buildAudioSequences(spec: ExportSpecRecord): List<EditedMediaItemSequence> =
        spec.audioItems.map { a ->
            val builder = EditedMediaItemSequence.Builder()
            if (a.timelineStartUs > 0L) builder.addGap(a.timelineStartUs)
            val item = MediaItem.Builder()
                .setUri(toUri(a.sourceUri))
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(a.inUs / 1000)
                        .setEndPositionMs(a.outUs / 1000)
                        .build(),
                )
                .build()
            // Order is envelope, reverb, sonic, so fades are scaled by speed to match source time.
            val fx = buildList<AudioProcessor> {
                // Hlasitost, fade a gain segmenty cez jednu obalku.
                if (a.volume != 1.0 || a.fadeInUs > 0L || a.fadeOutUs > 0L
                    || a.gainSegments.isNotEmpty()) {
                    add(GainEnvelopeAudioProcessor(
                        volume = a.volume.toFloat().coerceIn(0f, 4f),
                        fadeInUs  = (a.fadeInUs  * a.speed).toLong(),
                        fadeOutUs = (a.fadeOutUs * a.speed).toLong(),
                        durationUs = a.outUs - a.inUs,
                        segments = a.gainSegments.toSegments(),
                    ))
                }
                // Reverb values at or below 0.001 are treated as off.
                if (a.reverb > 0.001) add(ReverbAudioProcessor(a.reverb.toFloat()))
                if (a.speed != 1.0) {
                    val sonic = SonicAudioProcessor()
                    sonic.setSpeed(a.speed.toFloat())
                    add(sonic)
                }
            }
            // Video is removed, so video-bearing sources contribute only sound.
            builder.addItem(
                EditedMediaItem.Builder(item).setRemoveVideo(true)
                    .setEffects(Effects(ImmutableList.copyOf(fx), ImmutableList.of())).build(),
            )
            // The forced audio track keeps a sequence that starts with a gap usable as audio.
            builder.experimentalSetForceAudioTrack(true).build()
        }

    /**
     * Overlays whose PNG is missing or cannot be decoded are dropped without error.
     */
    private fun buildOverlays(spec: ExportSpecRecord): List<TimedBitmapOverlay> =
        spec.overlays.mapNotNull { o ->
            loadBitmap(o.pngPath)?.let {
                // Scale and opacity are converted to Float; timing, position, motion and keyframes
                // are passed through unchanged.
                TimedBitmapOverlay(it, o.startUs, o.endUs, o.x, o.y, o.rotationDeg,
                    o.fadeInUs, o.scale.toFloat(), o.fadeOutUs, o.popInUs, o.motion,
                    o.opacity.toFloat(), o.keyframes)
            }
        }

    /** FPS zdrojoveho video streamu z MediaExtractora (default 30 ak neurcitelny). */
    private fun sourceFrameRate(context: Context, raw: String): Float {
        // Any failure while opening or reading returns 30 fps, and the extractor is always
        // released.
        val ex = MediaExtractor()
        return try {
            // A bare path becomes a file URI through toUri, so its path is what gets opened.
            val uri = toUri(raw)
            // Content URIs need the Context overload; file URIs and bare paths are passed as a path,
            // other URIs as their full string.
            if (uri.scheme == "content") ex.setDataSource(context, uri, null)
            else ex.setDataSource(if (uri.scheme == "file" || uri.scheme == null) uri.path ?: raw else uri.toString())
            // The first video track that declares a frame rate wins; tracks without a MIME type
            // are skipped.
            for (t in 0 until ex.trackCount) {
                val fmt = ex.getTrackFormat(t)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/") && fmt.containsKey(MediaFormat.KEY_FRAME_RATE))
                    return fmt.getInteger(MediaFormat.KEY_FRAME_RATE).toFloat()
            }
            // No video track with a frame rate also gives 30.
            30f
        } catch (e: Exception) { 30f } finally { ex.release() }
    }

    /**
     * Segment gains are clamped to 0..1, unlike clip volume, which allows up to 4.
     */
    private fun List<GainSegmentRecord>.toSegments() =
        map { GainEnvelopeAudioProcessor.GainSegment(it.startUs, it.endUs,
            it.gain.toFloat().coerceIn(0f, 1f)) }

    private fun loadBitmap(path: String): Bitmap? {
        val file = File(path.removePrefix("file://"))
        if (!file.exists()) return null
        // Returns null when the file cannot be decoded as an image.
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    /**
     * Konstantna hlasitost cez `ChannelMixingAudioProcessor` – mono 1x1 a
     * stereo 2x2 matica, obe skalovane na pozadovanu hlasitost.
     */
    private fun volumeProcessor(volume: Double): ChannelMixingAudioProcessor {
        // Matrices are registered for mono and stereo input, each a constant gain scaled by the
        // clamped volume.
        val processor = ChannelMixingAudioProcessor()
        // Volume is clamped to 0..4, matching the gain-envelope paths.
        val v = volume.toFloat().coerceIn(0f, 4f)
        processor.putChannelMixingMatrix(
            ChannelMixingMatrix.createForConstantGain(1, 1).scaleBy(v),
        )
        processor.putChannelMixingMatrix(
            ChannelMixingMatrix.createForConstantGain(2, 2).scaleBy(v),
        )
        return processor
    }

    /** Fotka ako MediaItem - mimeType odvodeny z pripony. */
    private fun imageItem(raw: String, durationUs: Long): MediaItem {
        // The extension check is case-insensitive, using the root locale, so ".JPG" matches.
        val lower = raw.lowercase(Locale.ROOT)
        val mime = when {
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            lower.endsWith(".webp") -> "image/webp"
            lower.endsWith(".heic") -> "image/heic"
            lower.endsWith(".gif") -> "image/gif"
            else -> "image/*"
        }
        // The duration is truncated to milliseconds and kept at least 1 ms, so 500 µs becomes 1
        // ms.
        return MediaItem.Builder()
            .setUri(toUri(raw))
            .setMimeType(mime)
            .setImageDurationMs((durationUs / 1000).coerceAtLeast(1L))
            .build()
    }

    private fun toUri(raw: String): Uri =
        if (raw.startsWith("content://") || raw.startsWith("file://") || raw.startsWith("http"))
            Uri.parse(raw) else Uri.fromFile(File(raw))

    /**
     * Any list length other than 20 gives null, and callers then skip the color matrix.
     */
    private fun toFloatArray20(values: List<Double>): FloatArray? =
        if (values.size == 20) FloatArray(20) { values[it].toFloat() } else null
}
