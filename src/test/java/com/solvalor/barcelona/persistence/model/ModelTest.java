/*
 * Parses one story JSON fixture through each model type's FROM_JSON_FACTORY and checks that a
 * factory refuses JSON of another type or without an _id. It also round-trips models through Java
 * serialization. The fixture strings use single quotes, which json() turns into double quotes
 * before Jackson reads them. The STORY fixture is reused with its "type" replaced to reach the
 * Pointer and SunshineGirl factories. The last test edits one byte of a serialized story to show
 * that a stream carrying a higher model version is refused on read.
 */
package com.solvalor.barcelona.persistence.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

  private static final String IMAGE = "{'url':'http://img/1.jpg','caption':'Cap','credit':'Me'}";
  private static final String VIDEO = "{'provider':'youtube','id':'abc','url':'http://yt/abc','title':'Clip'}";
  /**
   * IMAGE.substring(1) drops the image's opening brace so its fields join the element object:
   * "{'type':'image'," followed by "'url':...}" becomes one image element; VIDEO is spliced in the
   * same way.
   */
  private static final String STORY = "{'_id':'S1','type':'story','origin_url':'https://paper.test/news/s1',"
      + "'created_on':'2020-05-01T10:00:00.000-04:00','modified_on':'2020-05-02T10:00:00.000Z',"
      + "'authors':[{'name':'Ann'}],'title':'Head','subtitle':'Sub','tags':[{'name':'T','slug':'t'}],"
      + "'categories':[{'name':'News','path':'/news'}],'content_elements':[{'type':'text','html':'<p>Hi</p>'},"
      + "{'type':'image'," + IMAGE.substring(1) + ",{'type':'gallery','title':'G','images':[" + IMAGE + "]},"
      + "{'type':'video'," + VIDEO.substring(1) + ",{'type':'quiz'}],'featured_media':{'image':" + IMAGE + ",'video':" + VIDEO + "}}";

  private static ObjectNode json(String singleQuoted) throws Exception {
    // Every single quote becomes a double quote, so fixture values must not contain an apostrophe
    // of their own.
    return (ObjectNode) new ObjectMapper().readTree(singleQuoted.replace('\'', '"'));
  }

  private static byte[] write(Object o) throws Exception {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The stream is closed before toByteArray, which flushes ObjectOutputStream's buffered block
    // data; reading the bytes earlier could miss the tail of the stream.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(o);
    }
    return bytes.toByteArray();
  }

  private static Object read(byte[] bytes) throws Exception {
    return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
  }

  @Test
  public void eachTypeParsesThroughItsFactory() throws Exception {
    final Story story = Story.FROM_JSON_FACTORY.createFromJSON(json(STORY));
    assertEquals("S1", story.getId());
    assertEquals("Head", story.getHeadline());
    assertEquals("/news/s1", story.getOriginUrlPath().get());
    // The offset kept is the one written in created_on, not the Z of modified_on.
    assertEquals("-04:00", story.getPublishedOn().get().getZone().getID());
    assertEquals("Ann", Iterables.getOnlyElement(story.getAuthors()).getName());
    assertEquals(new StoryTag("T", "t"), story.getTags().get().get(0));
    assertEquals("/news", Iterables.getOnlyElement(story.getCategories()).getPath());

    final ImageContentElement image = new ImageContentElement("http://img/1.jpg", Optional.of("Cap"), Optional.of("Me"));
    final ContentElement[] elements = Iterables.toArray(story.getContentElements(), ContentElement.class);
    assertEquals(4, elements.length); // the unknown "quiz" is left out
    assertEquals("<p>Hi</p>", ((TextContentElement) elements[0]).getHtml());
    assertEquals(image, elements[1]);
    assertEquals(ImmutableList.of(image), ((GalleryContentElement) elements[2]).getAllMedia());
    assertEquals(VideoContentElement.Provider.YOUTUBE, ((VideoContentElement) elements[3]).getProvider());
    // The story's media list has exactly two entries, the image and the video element; the
    // gallery's image is not added a second time.
    assertEquals(ImmutableList.of(image, elements[3]), story.getAllMedia());
    assertEquals(elements[3], story.getFeaturedMedia().get().getVideo().get());

    // put returns the same node, so the fixture is reparsed with only its type changed.
    assertEquals("S1", Pointer.FROM_JSON_FACTORY.createFromJSON(json(STORY).put("type", "pointer")).getId());
    assertEquals("Head", SunshineGirl.FROM_JSON_FACTORY.createFromJSON(json(STORY).put("type", "sunshinegirl")).getHeadline());
    final WebContent web = WebContent.FROM_JSON_FACTORY.createFromJSON(
        json("{'_id':'W1','content_type':'web-content','html':'<b>x</b>'}"));
    assertEquals("W1", web.getId());
    assertTrue(web.getAllMedia().isEmpty());
  }

  @Test
  public void otherTypesAndMissingIdsAreRefused() throws Exception {
    // Each factory accepts only its own type value, and JSON without an _id is refused as well.
    assertThrows(IllegalArgumentException.class, () -> Story.FROM_JSON_FACTORY.createFromJSON(json(STORY).put("type", "pointer")));
    assertThrows(IllegalArgumentException.class, () -> Pointer.FROM_JSON_FACTORY.createFromJSON(json(STORY)));
    assertThrows(IllegalArgumentException.class, () -> WebContent.FROM_JSON_FACTORY.createFromJSON(json(STORY)));
    final ObjectNode withoutId = json(STORY);
    withoutId.remove("_id");
    assertThrows(IllegalArgumentException.class, () -> Story.FROM_JSON_FACTORY.createFromJSON(withoutId));
  }

  @Test
  public void aStoredStoryReadsBackEqual() throws Exception {
    final Story story = Story.FROM_JSON_FACTORY.createFromJSON(json(STORY));
    final Object copy = read(write(story));
    assertEquals(story, copy);
    assertEquals(story.hashCode(), copy.hashCode());
    final WebContent web = new WebContent("W1");
    assertEquals(web, read(write(web)));
    assertFalse(web.equals(new WebContent("W2")));
  }

  @Test
  public void aStreamOfANewerModelIsRefused() throws Exception {
    final byte[] bytes = write(Story.FROM_JSON_FACTORY.createFromJSON(json(STORY)));
    // The stream ends with the model version long (1) and the end-of-block marker.
    assertEquals(1, bytes[bytes.length - 2]);
    // Java serialization writes a long big-endian, so this byte is the low byte of the version;
    // setting it to 2 makes the stored version 2.
    bytes[bytes.length - 2] = 2;
    assertThrows(IllegalStateException.class, () -> read(bytes));
  }
}
