package com.garravan.irt.devops.release.dto.request;

import com.garravan.irt.common.model.Release;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The release to create, as the client sends it; organization, author and creation date are set by
 * the server.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CreateReleaseRequest {

    private Release release;
}
