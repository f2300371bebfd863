/*
 * Holds the fixed table that maps the pseudo field names a simple search query may use to
 * FieldTransforms that expand them onto stored event fields. Field lists are declared first,
 * combined lists are built in static blocks, transforms are created from those lists, and
 * transformMap ties each query name to one transform. Several names share a transform, so src and
 * src_name, or file_hash and file_hash_sha2, expand identically.
 */
package com.lanretro.archiver.simplesearch;

import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SimpleSearch {
  private SimpleSearch() {}

  /**
   * Name fields come before IP fields, and list order sets the order of the generated Or chain.
   */
  private static final List<String> sources =
      Lists.of(
          "connection.src_name",
          "file.src_name",
          "actor.file.src_name",
          "device_name",
          "connection.src_ip",
          "file.src_ip",
          "actor.file.src_ip",
          "device_ip");

  private static final List<String> sourceIPs =
      Lists.of(
          "connection.src_ip",
          "file.src_ip",
          "actor.file.src_ip",
          "device_ip");

  private static final List<String> destinations =
      Lists.of(
          "connection.dst_name",
          "connection.dst_ip");

  private static final List<String> destinationIPs = Lists.of("connection.dst_ip");

  private static final List<String> hosts;
  static {
    // LinkedHashSet drops duplicates while keeping first-seen order, so hosts holds the eight
    // source fields followed by the two destination fields.
    final Set<String> set = new LinkedHashSet<>();
    set.addAll(sources);
    set.addAll(destinations);
    hosts = Collections.unmodifiableList(new ArrayList<>(set));
  }

  private static final List<String> ipAddresses;
  static {
    // Yields the four source IP fields followed by connection.dst_ip, five in all.
    final Set<String> set = new LinkedHashSet<>();
    set.addAll(sourceIPs);
    set.addAll(destinationIPs);
    ipAddresses = Collections.unmodifiableList(new ArrayList<>(set));
  }

  /**
   * Static initializers run in textual order, so hosts and ipAddresses must stay declared above
   * these calls, which read them during class initialization.
   */
  private static final FieldTransform sourceTransform = FieldTransforms.replace(sources);
  private static final FieldTransform sourceIPTransform = FieldTransforms.replace(sourceIPs);
  private static final FieldTransform destinationTransform =
      FieldTransforms.replace(destinations);
  private static final FieldTransform destinationIPTransform =
      FieldTransforms.replace(destinationIPs);
  /**
   * host expands to all ten source and destination fields.
   */
  private static final FieldTransform hostTransform = FieldTransforms.replace(hosts);
  private static final FieldTransform ipTransform = FieldTransforms.replace(ipAddresses);

  private static final FieldTransform fileSha2Transform =
      FieldTransforms.replace(
          Lists.of("file.sha2",
              "actor.file.sha2"));

  private static final FieldTransform fileSha1Transform =
      FieldTransforms.replace(
          Lists.of("file.sha1",
              "actor.file.sha1"));

  private static final FieldTransform fileMD5Transform =
      FieldTransforms.replace(
          Lists.of("file.md5",
              "actor.file.md5"));

  /**
   * Six hash fields, so file_hash_any matches a value in any of them.
   */
  private static final FieldTransform fileHashTransform =
      FieldTransforms.replace(
          Lists.of("file.sha2",
              "file.sha1",
              "file.md5",
              "actor.file.sha2",
              "actor.file.sha1",
              "actor.file.md5"));

  /**
   * Sender names use plain replace, so a not-equal becomes Not over both fields, while email_to
   * uses the emailTo transform, which accepts only Eq and Ne.
   */
  private static final FieldTransform emailFrom =
      FieldTransforms.replace(Lists.of("email.header_from", "email.smtp_from"));

  private static final FieldTransform emailTo =
      FieldTransforms.emailTo(Lists.of("email"));

  /**
   * file_hash, file_hash2 and file_hash3 are shorter names for the sha2, sha1 and md5 transforms.
   * action renames to event_id through a single alias, so its operator is kept as is.
   */
  private static final Map<String, FieldTransform> transformMap =
      Collections.unmodifiableMap(
          Maps.of(
              "src_name",
              sourceTransform,
              "src",
              sourceTransform,
              "src_ip",
              sourceIPTransform,
              "dst_name",
              destinationTransform,
              "dst",
              destinationTransform,
              "dest",
              destinationTransform,
              "dst_ip",
              destinationIPTransform,
              "dest_ip",
              destinationIPTransform,
              "host",
              hostTransform,
              "ip",
              ipTransform,
              "url",
              FieldTransforms.url(Lists.of("url", "connection.url", "file.url")),
              "file_hash_sha2",
              fileSha2Transform,
              "file_hash",
              fileSha2Transform,
              "file_hash_sha1",
              fileSha1Transform,
              "file_hash2",
              fileSha1Transform,
              "file_hash_md5",
              fileMD5Transform,
              "file_hash3",
              fileMD5Transform,
              "file_hash_any",
              fileHashTransform,
              "action",
              FieldTransforms.replace(Lists.of("event_id")),
              "sourcetype",
              FieldTransforms.sourceType(),
              "sender",
              emailFrom,
              "email_from",
              emailFrom,
              "receiver",
              emailTo,
              "email_to",
              emailTo,
              "email_address",
              FieldTransforms.emailAddress(Lists.of("email"))));

  /**
   * Returns the shared instance itself; Collections.unmodifiableMap makes put and remove throw
   * UnsupportedOperationException.
   */
  public static Map<String, FieldTransform> getTransformMap() {
    return transformMap;
  }
}
